/*
 * Copies each raw resource of the app off the main thread into a folder named after the app on
 * external storage, as an .mp4 file. The constructor creates the folder, and doInBackground runs
 * listRaw. listRaw enumerates R.raw's fields by reflection, stores their ids in the static list
 * and their names in file_name, and calls copyResources for each index. copyResources skips files
 * that already exist, streams the resource in 1 KB chunks and asks the media scanner to index each
 * finished file.
 */
package com.prisavio.callthemes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.apache.commons.io.IOUtils;

public class PSI_Copy_Video extends AsyncTask<Void,Void,Void> {
    Context context;
    File appFolder;

    String app_folder;
    /**
     * Resource ids in R.raw field order, filled by listRaw and exposed statically.
     */
    public static int[] list;
    String[] file_name;

    public PSI_Copy_Video(Context context) {
        this.context = context;
        appFolder = new File(Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name));
        if (!appFolder.exists())
            appFolder.mkdir();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        listRaw();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
    }

    String path;
    public void listRaw()
    {
        Field[] fields = R.raw.class.getFields();
        // Both arrays are sized to the field count, and index i refers to the same resource in
        // each; copyResources relies on this to find the name. With no raw fields the loop does
        // nothing.
        list = new int[fields.length];

        file_name=new String[fields.length];

        for (int i = 0; i < fields.length; i++)
        {
            String resourceName=fields[i].getName();

            file_name[i]=resourceName;

            int resourceId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            list[i] = resourceId;
            copyResources(resourceId,i);
        }
    }

    public void copyResources(int resourceId, int position)
    {
        String app_folder=Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.app_name);
        InputStream in = context.getResources().openRawResource(resourceId);
        // For example, a raw resource named "intro" is saved as "intro.mp4", whatever its actual
        // format.
        String file=file_name[position]+".mp4";
        Log.e("filename",""+file);
        File f=new File(app_folder,file);
        Log.e("path",""+f.getAbsolutePath());
        // Only missing files are copied, so running the task again rewrites nothing that already
        // exists.
        if(!f.exists())
        {
            OutputStream out = null;
            try
            {
                out = new FileOutputStream(new File(app_folder, file));
                byte[] buff = new byte[1024];
                int read = 0;
                // read returns -1 at the end of the stream, and only the bytes read are written,
                // so the final short chunk is not padded.
                while ((read = in.read(buff, 0, buff.length)) != -1) {
                    out.write(buff, 0, read);
                }
                in.close();
                out.close();
                // Sent only after both streams are closed, so the scanner sees the complete file.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            }
            catch (FileNotFoundException e) {
                // No output file was opened, so there is nothing to delete; the input is still
                // closed below.
                Log.e("Test", "Setup::copyResources1 - " + e.getMessage());
            }
            catch (IOException e) {
                Log.e("Test", "Setup::copyResources - " + e.getMessage());
                // A part-written file would count as copied on every later run.
                IOUtils.closeQuietly(out);
                f.delete();
            }
        }
        // The copy closes it when it succeeds; every other path closes it here.
        IOUtils.closeQuietly(in);
    }
}
