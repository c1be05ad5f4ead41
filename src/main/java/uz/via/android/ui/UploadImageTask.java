/*
 * Resizes and rotates an image file to fixed dimensions and uploads it, returning the string the
 * service gives back. upload shows an indeterminate loading dialog, then execute runs call.
 */
package uz.via.android.ui;

import android.content.Context;

import com.google.inject.Inject;

import java.io.File;

import uz.via.android.R;
import uz.via.android.data.client.PublicService;
import uz.via.android.utility.ImageUtils;
import uz.via.android.utility.ProgressDialogTask;

public class UploadImageTask extends ProgressDialogTask<String> {
    @Inject PublicService publicService;
    private File file;

    protected UploadImageTask(Context context, File file) {
        super(context);
        this.file = file;
    }

    @Override
    public String call() throws Exception {
        // The resized copy is what gets uploaded; the file passed in is only the source.
        File newFile = ImageUtils.resizeAndRotate(file, ImageUtils.IMG_WIDTH, ImageUtils.IMG_HEIGHT);
        return publicService.sendImage(newFile);
    }

    public void upload() {
        showIndeterminate(R.string.loading);
        execute();
    }
}
