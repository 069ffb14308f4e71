/*
 * Downloads one zipped bundle per start request, checks its MD5 and unpacks it into Bundles/<app
 * version>/<ver>, the layout UpdateModule reads. onStartCommand takes url, ver and md5 from the
 * intent and runs a DownloadTask. The task skips work if the bundle already exists, downloads to a
 * temp file, compares digests and extracts. It then removes the version folder again if the bundle
 * file is missing or no larger than 1024 bytes. onPostExecute logs any error and stops the
 * service.
 */
package com.tallevik.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tallevik.MainApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateService extends Service {
    private final String TAG = "TalleVikMainAPP";
    public UpdateService() {
    }
    /**
     * Runs in the background; doInBackground returns null when done or on an I/O or digest error,
     * and an error text only for an MD5 mismatch.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context ctx;
        private String ver;
        private String md5;

        public DownloadTask(Context ctx,String ver,String md5) {
            this.ctx = ctx;
            this.ver = ver;
            this.md5 = md5;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                //检查文件是否存在
                File bundleDir = new File(ctx.getExternalFilesDir("Bundles"),MainApplication.getVersion());
                File bundleFile = new File(bundleDir,ver+"/android/index.android.bundle");
                if(bundleFile.exists()){
                    Log.i(TAG,"bundle exists : "+bundleFile.getAbsolutePath());
                    return null;
                }

                File tmp = download(new URL(sUrl[0]));

                //下载完成，进行MD5校验


                String dlMd5 = getFileMD5(tmp);
                // The computed digest is lowercase hex, so the expected md5 must be lowercase too
                // or the download is discarded here.
                if(!dlMd5.equals(md5)){
                    tmp.delete();
                    return "md5 check error";
                }

                //解压

                File unzipDir = new File(bundleDir,""+ver);
                // An earlier folder for this version is removed first so stale files never mix
                // with the new archive.
                if(unzipDir.exists()){
                    delete(unzipDir);
                }
                try {
                    unzip(tmp,unzipDir);
                } catch (IOException e) {
                    // a part-written bundle must not be offered later
                    delete(unzipDir);
                    tmp.delete();
                    throw e;
                }
                //检查版本
                if(!bundleFile.exists() || !bundleFile.isFile() || bundleFile.length()<=1024){
                    delete(unzipDir);
                }

                //remove tmp file
                tmp.delete();

            } catch (IOException | NoSuchAlgorithmException e ) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG,"down lod percent:"+progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null){
                Log.i(TAG,"error:"+result);
            }
            Log.i(TAG, "process end");
            // Stops the service once this task is done; no result is sent back to JavaScript.
            UpdateService.this.stopSelf();
        }

        /**
         * Deletes a folder with everything in it (File.delete fails on a folder that isn't empty).
         */
        void delete(File file) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) delete(child);
            file.delete();
        }

        File download(URL url) throws IOException {
            // The temp file sits beside the app-version folders, not inside one, so a partial
            // download is never listed as a bundle; an earlier file of the same name is replaced.
            File file = new File(ctx.getExternalFilesDir("Bundles"),ver+".download");
            int fileLength;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("error http");
            }
            // getContentLength gives -1 when the server sends no length, which turns progress
            // reporting off below.
            fileLength = connection.getContentLength();
            if(file.exists()){
                file.delete();
            }

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            try {
                while ((count = input.read(data)) != -1) {
                    // Percent is bytes so far over the declared length, e.g. 2048 of 8192 bytes
                    // publishes 25; total is a long, so multiplying by 100 cannot overflow an int.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e){
                throw e;
            } finally {
                input.close();
                output.close();
            }
            return file;
        }
        String getFileMD5(File inFile) throws NoSuchAlgorithmException, IOException
        {
            // Returns null for anything that is not a regular file; otherwise feeds the file to
            // the digest 1 KB at a time.
            if(!inFile.isFile()) return null;

            byte[] buffer = new byte[1024];
            int len;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(inFile);
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
            byte [] hash = digest.digest();

            return convertHashToString(hash);
        }

        String convertHashToString(byte[] md5Bytes)
        {
            String returnVal = "";
            for (int i = 0; i < md5Bytes.length; i++) {
                // Adding 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero: byte 0x0a becomes 0x10a, "10a", then "0a", giving 32 characters for a
                // 16-byte digest.
                returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
            }
            return returnVal.toLowerCase();
        }

        void unzip(File zipFile, File destDirectory) throws IOException {
            ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                // The trailing separator makes the prefix test exact, so destination ".../1203"
                // does not accept an entry resolving to ".../12034/x".
                String destPath = destDirectory.getCanonicalPath() + File.separator;
                ZipEntry zipEntry;
                // iterate zip entries
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    // create dir if required while unzipping
                    File file = new File(destDirectory, zipEntry.getName());
                    // reject entries that would land outside the destination directory
                    if (!file.getCanonicalPath().startsWith(destPath))
                        throw new IOException("Illegal zip entry: " + zipEntry.getName());
                    // Directory entries create themselves and file entries create their parent,
                    // since an archive need not list folders before their files.
                    File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (zipEntry.isDirectory())
                        continue;
                    // open output stream for writing file
                    FileOutputStream outStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so each file gets only its own bytes.
                        while ((len = inputStream.read(buffer)) != -1)
                            outStream.write(buffer, 0, len);
                    } finally {
                        outStream.close();
                    }
                }
            }finally {
                // close input stream
                inputStream.close();
            }
        }
    }
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        String ver = intent.getStringExtra("ver");
        String md5 = intent.getStringExtra("md5");
        Log.i(TAG,"UpdateService start var : "+ver+" md5 : "+md5);
        new DownloadTask(this,ver,md5).execute(url);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "UpdateService onDestroy");
        super.onDestroy();
    }
}
