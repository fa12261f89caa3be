package android.support.v4.preference;

/**
 * Stand-in under the name SettingsFragment imports, which no registry serves: it hands on to the
 * served support-v4 PreferenceFragment of com.github.machinarius:preferencefragment.
 */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
