/*
 * Form screen for adding a new event or editing one passed in the intent. onCreate binds the views
 * and routes their clicks to onClick, and onStart fills the fields and views once, from the passed
 * event or from defaults. Dialogs and listeners update the fields as the user picks a date,
 * category or repeat type. Saving copies the fields into a new DaysEvent for SaveEventTask, which
 * updates when eventId is positive and adds otherwise; DeleteEventTask removes by eventId. Both
 * tasks finish the activity on success and show a toast on failure.
 */
package com.belberix.days.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.widget.DatePickerDialog;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 新增/编辑事件界面
 */
public class AddOrEditActivity extends BaseDaysActivity implements
        View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private EditText titleEdit;
    private RelativeLayout dateLayout;
    private TextView dateText;
    private RelativeLayout categoryLayout;
    private TextView categoryText;
    private RelativeLayout topLayout;
    private SwitchCompat topSwitch;
    private RelativeLayout repeatTypeLayout;
    private TextView repeatTypeText;
    private EditText memoEdit;
    private Button deleteButton;

    //-----------------------------------------
    private int eventId;
    private String title = "";
    /**
     * Cleared in onStart when the device language is not zh, and passed to the date picker dialog.
     */
    private boolean isChinese = true;
    /**
     * The stored calendar is 1 for solar and any other value for lunar. The conversion back at
     * save time must match this.
     */
    private boolean isLunar = false;
    /**
     * Defaults to today's value from DateUtils and is replaced by the edited event's date or by
     * the picker.
     */
    private long date = DateUtils.getTodayMillis();
    /**
     * Indexes both the categories array and the category dialog's choices; a new event starts at
     * 2.
     */
    private int categoryIndex = 2;
    /**
     * Replaced in onStart by the category resource array, whose length bounds categoryIndex.
     */
    private String[] categories = new String[3];
    /**
     * Holds the top flag as loaded or last saved; the switch shows the live value until save.
     */
    private boolean topChecked = false;
    /**
     * Computed at save time and read by SaveEventTask to tell the service whether the top flag was
     * just turned on.
     */
    private boolean topChanged;
    /**
     * Indexes repeatTypes and the repeat dialog's choices; 0 by default.
     */
    private int repeatTypeIndex = 0;
    private String[] repeatTypes = new String[4];
    private String memo;
    private boolean formFilled;
    //-----------------------------------------
    private DaysEventService eventRepository = ServiceManager.getInstance().getDaysEventService();

    @Override
    protected final int getLayoutResId() {
        return R.layout.add_or_edit_activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.titleEdit = (EditText) findViewById(R.id.event_title_et);
        this.dateLayout = (RelativeLayout) findViewById(R.id.event_date_rl);
        this.dateText = (TextView) findViewById(R.id.event_date_tv);
        this.categoryLayout = (RelativeLayout) findViewById(R.id.event_category_rl);
        this.categoryText = (TextView) findViewById(R.id.event_category_tv);
        this.topLayout = (RelativeLayout) findViewById(R.id.event_top_rl);
        this.topSwitch = (SwitchCompat) findViewById(R.id.event_top_sc);
        this.repeatTypeLayout = (RelativeLayout) findViewById(R.id.event_repeat_type_rl);
        this.repeatTypeText = (TextView) findViewById(R.id.event_repeat_type_tv);
        this.memoEdit = (EditText) findViewById(R.id.event_memo_et);
        this.deleteButton = (Button) findViewById(R.id.event_delete_btn);

        // Clicks on all five views go through onClick, which branches on the view id.
        this.dateLayout.setOnClickListener(this);
        this.categoryLayout.setOnClickListener(this);
        this.topLayout.setOnClickListener(this);
        this.repeatTypeLayout.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        // Runs every time the activity becomes visible, but fills the form the first time only,
        // so edits not yet saved outlast a trip to another app.
        super.onStart();
        if (formFilled) {
            return;
        }
        formFilled = true;
        Intent intent = getIntent();
        Resources resources = getResources();
        // A parcelable event under this key means edit mode; without one the field defaults stay
        // and the screen adds a new event.
        DaysEvent event = intent.getParcelableExtra("two_component_pass_data_parcelable");
        String titleText = getString(R.string.add);
        if (event != null) {//编辑
            titleText = getString(R.string.edit);
            this.eventId = event.id;
            this.title = event.title;
            this.isLunar = (event.calendar != 1);
            this.date = event.date;
            this.categoryIndex = event.category;
            this.topChecked = (event.top == 1);
            this.repeatTypeIndex = event.repeatType;
            this.memo = event.memo;
        }
        // Loaded before the views are filled so categoryIndex and repeatTypeIndex can index them
        // below.
        this.categories = resources.getStringArray(R.array.category);
        this.repeatTypes = resources.getStringArray(R.array.repeat_type);
        actionBar.setTitle(titleText);
        this.titleEdit.setText(this.title);
        String lang = Locale.getDefault().getLanguage();
        Log.d(AddOrEditActivity.class.getSimpleName(), "Language:" + lang);
        // Any language other than zh, e.g. en, sets isChinese to false; nothing here sets it back
        // to true.
        if (!lang.equals("zh")) {
            this.isChinese = false;
        }
        String solarDate = DateUtils.formatDate(date);
        String dateText = isLunar ? DateUtils.getLunarDate(date) : solarDate;
        this.dateText.setText(dateText);
        this.categoryText.setText(categories[categoryIndex]);
        this.topSwitch.setChecked(topChecked);
        this.repeatTypeText.setText(repeatTypes[repeatTypeIndex]);
        this.memoEdit.setText(memo);
        // Only an existing event shows the delete button, since a new one keeps eventId at 0.
        if (eventId > 0) {
            this.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each page start here is matched by the page end in onPause, so the analytics page time
        // covers only the time this screen is in front.
        MobclickAgent.onPageStart(AddOrEditActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(AddOrEditActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = new DatePickerDialog(this, date, isLunar, isChinese, this);
                dialog.setTitle(R.string.date);
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.category);
                builder.setSingleChoiceItems(R.array.category, categoryIndex, new CategoryPickListener());
                dialog = builder.create();
                break;
            case 3:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.repeat);
                builder.setSingleChoiceItems(R.array.repeat_type, repeatTypeIndex, new RepeatTypePickListener());
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 2 is the save action that onOptionsItemSelected matches.
        MenuItem saveItem = menu.add(Menu.NONE, 2, 0, getString(R.string.save));
        saveItem.setIcon(R.drawable.ic_done_white_24dp);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consume = true;
        switch (item.getItemId()) {//保存
            case 2:
                this.title = titleEdit.getText().toString();
                // An empty title stops the save with a toast and leaves the form open.
                if (TextUtils.isEmpty(title)) {
                    ToastUtils.showToast(getString(R.string.title_can_not_be_empty));
                } else {
                    DaysEvent event = new DaysEvent();
                    event.id = eventId;
                    event.title = title;
                    event.date = date;
                    event.category = categoryIndex;
                    boolean checked = topSwitch.isChecked();
                    // For an edit, topChanged is true when the switch differs from the loaded
                    // value, e.g. loaded 0 and now checked gives true; for a new event it is just
                    // the switch state.
                    if (eventId > 0) {//编辑
                        this.topChanged = topChecked != checked;
                    } else {
                        this.topChanged = checked;
                    }
                    // Stores 0 for lunar and 1 for solar, the inverse of the read in onStart.
                    event.calendar = isLunar ? 0 : 1;
                    // Assigned only after topChanged is computed, because that comparison needs
                    // the old value.
                    this.topChecked = checked;
                    event.top = topChecked ? 1 : 0;
                    event.repeatType = repeatTypeIndex;
                    this.memo = memoEdit.getText().toString();
                    event.memo = memo;

                    // Only the event goes in as a parameter; the task reads eventId, topChanged
                    // and topChecked from the activity fields.
                    new SaveEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
                }
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.event_date_rl:
                removeDialog(1);
                showDialog(1);
                break;
            case R.id.event_category_rl:
                showDialog(2);
                break;
            case R.id.event_top_rl:
                // Tapping the row toggles the switch; its state is read only at save time.
                topSwitch.setChecked(!topSwitch.isChecked());
                break;
            case R.id.event_repeat_type_rl:
                showDialog(3);
                break;
            case R.id.event_delete_btn:
                // Uses eventId, which is positive here because the button is shown only for an
                // existing event.
                new DeleteEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDateSet(final long date, final boolean isLunar) {
        // Called by DatePickerDialog with the picked date and calendar; both fields are kept so
        // saving and a reopened picker use them.
        this.isLunar = isLunar;
        this.date = date;
        if (isLunar) {
            this.dateText.setText(DateUtils.getLunarDate(this.date));
        } else {
            String solarDate = DateUtils.formatDate(this.date);
            this.dateText.setText(solarDate);
        }
    }
    //----------------------------------------------------------内部类---------------------------------------------------

    /**
     * 保存(新增/编辑)任务
     */
    private final class SaveEventTask extends AsyncTask<DaysEvent, Void, Boolean> {
        /**
         * Built along with each task, so each save gets its own progress dialog, which
         * onPreExecute shows as non-cancelable.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);

        @Override
        protected final Boolean doInBackground(final DaysEvent... params) {
            DaysEvent event = params[0];
            boolean status;
            Log.d(AddOrEditActivity.class.getSimpleName(), event.toString());
            if (eventId > 0) {//编辑
                // The second argument is true only when the top flag was just turned on, e.g.
                // loaded 0 and saved 1; turning it off or leaving it unchanged gives false.
                status = eventRepository.updateEvent(event, topChanged && topChecked);
            } else {//新增事件
                status = eventRepository.addEvent(event);
            }
            return status;
        }

        @Override
        protected final void onPostExecute(final Boolean status) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                progressDialog.dismiss();
            }
            // On success the screen closes; on failure it stays open so the user can save again.
            if (status) {
                ToastUtils.showToast(getString(R.string.saved_successfully));
                finish();
            } else {
                ToastUtils.showToast(getString(R.string.save_failed_please_try_again));
            }
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }
    }

    /**
     * 删除事件任务
     */
    private final class DeleteEventTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(final Void... params) {
            return eventRepository.deleteEvent(eventId);
        }

        @Override
        protected final void onPostExecute(final Boolean status) {
            // Success closes the screen; failure keeps it open with a toast.
            if (status) {
                finish();
            } else {
                ToastUtils.showToastFromResource(R.string.delete_failed_please_try_again);
            }
        }
    }

    /**
     * 分类选择的监听
     */
    private final class CategoryPickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // which is the tapped row position, stored directly as the category index and used to
            // pick the label.
            categoryIndex = which;
            categoryText.setText(categories[which]);
            dialog.dismiss();
        }
    }

    /**
     * 重复类型选择的监听
     */
    private final class RepeatTypePickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Picking the option already chosen only closes the dialog.
            if (repeatTypeIndex != which) {
                repeatTypeIndex = which;
                repeatTypeText.setText(repeatTypes[which]);
            }
            dialog.dismiss();
        }
    }
}
