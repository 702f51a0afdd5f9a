// Stand-in for Firebase Storage's StorageReference: a file under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putFile(Uri uri) {
        // Only the URI's path is read as a local file, so content URIs that Firebase accepts fail
        // here.
        File source = new File(uri.getPath());
        byte[] bytes = new byte[(int) source.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
            in.readFully(bytes);
        } catch (IOException e) {
            return new UploadTask(e);
        }
        return putBytes(bytes);
    }

    public UploadTask putBytes(byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(e);
        }
        return new UploadTask(null);
    }

    public Task<Uri> getDownloadUrl() {
        // Gives a file URI, where Firebase gives an HTTPS download URL.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.<Uri>forException(new FileNotFoundException(file.getPath()));
    }

    public Task<Void> delete() {
        return file.delete() ? Tasks.<Void>forResult(null)
                : Tasks.<Void>forException(new FileNotFoundException(file.getPath()));
    }
}
