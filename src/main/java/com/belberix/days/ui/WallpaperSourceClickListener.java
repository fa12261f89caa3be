/*
 * Handles the wallpaper source dialog: item 0 launches the camera with request code 0, item 1 an
 * image picker with code 1, both through the owning WallpaperFragment so results reach its
 * onActivityResult.
 */
package com.belberix.days.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.belberix.days.util.Logger;

import java.io.File;
import java.io.IOException;

final class WallpaperSourceClickListener implements DialogInterface.OnClickListener {
    final WallpaperFragment owner;

    WallpaperSourceClickListener(WallpaperFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                Intent takeCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Launches only if some app can handle the intent; otherwise the tap does nothing.
                if (takeCameraIntent.resolveActivity(owner.activity.getPackageManager()) != null) {
                    File storeDir = owner.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    try {
                        // Creates an empty IMG_ .jpg file in the app's external pictures folder
                        // and stores its Uri on the owner before launch, because onActivityResult
                        // reads owner.imageUri.
                        File imageFile = File.createTempFile("IMG_", ".jpg", storeDir);
                        owner.imageUri = Uri.fromFile(imageFile);
                        takeCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, owner.imageUri);
                        owner.startActivityForResult(takeCameraIntent, 0);
                    } catch (IOException e) {
                        // If the file cannot be created the camera is not started and the error is
                        // only logged.
                        Logger.logError("WallpaperFragment", e);
                    }
                }
                break;
            case 1:
                Intent pickGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickGalleryIntent.setType("image/*");
                if (pickGalleryIntent.resolveActivity(owner.activity.getPackageManager()) != null) {
                    owner.startActivityForResult(pickGalleryIntent, 1);
                }
                break;
            default:
                break;
        }
    }
}
