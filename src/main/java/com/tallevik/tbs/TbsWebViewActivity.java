/*
 * Shows a local document inside a TbsReaderView. onCreate asks Dexter for storage and network
 * permissions. If any permission is denied, a dialog finishes the activity with RESULT_CANCELED.
 * Otherwise setupFileViewer reads the path and extension extras, renames the file so its name
 * carries the extension, and opens it in the reader. If preOpen refuses the extension, the
 * not-supported layout is shown instead. onDestroy renames the file back and stops the reader,
 * relying on mFilePath and mNewFilePath set during setup.
 */
package com.tallevik.tbs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.tallevik.MainActivity;
import com.tallevik.R;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class TbsWebViewActivity extends AppCompatActivity {
    private final String TAG = "TalleVikTbsWebView";
    private TbsReaderView mReaderView;
    private String mFilePath;
    /**
     * The path with the extension appended. onDestroy renames the file from here back to
     * mFilePath.
     */
    private String mNewFilePath;
    private String mExtension;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_viewer);
        MainActivity.configStatusBar(this);

        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE).withListener(new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // A single denial is enough to show the dialog. The viewer is set up only when all
                // three permissions are granted.
                if(!report.areAllPermissionsGranted()) {
                    new AlertDialog.Builder(TbsWebViewActivity.this)
                            .setTitle("权限申请")
                            .setMessage("在系统权限设置中对本应用开启网络和存储权限，以正常使用本功能")
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_CANCELED, intent);
                                    finish();
                                }
                            }).show();

                } else {
                    setupFileViewer(savedInstanceState);
                }
            }
        }).check();
    }

    private void setupFileViewer(Bundle icicle) {
        Intent intent = getIntent();
        mFilePath = intent.getStringExtra("path");
        mExtension = intent.getStringExtra("extension");

        // App-specific external directory named Temp, created if it is absent, and passed to the
        // reader as its temp path.
        String sdcardTbsPath = getApplicationContext().getExternalFilesDir("Temp").getAbsolutePath();
        File file = new File(sdcardTbsPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File originalFile = new File(mFilePath);
        // The file is renamed in place. For example, path /x/doc with extension pdf becomes
        // /x/doc.pdf.
        File newFile = new File(mFilePath + "." + mExtension);
        originalFile.renameTo(newFile);
        mNewFilePath = newFile.getAbsolutePath();

        Bundle bundle = new Bundle();
        bundle.putString("filePath", mNewFilePath);
        bundle.putString("tempPath", sdcardTbsPath);

        mReaderView = new TbsReaderView(this, new TbsReaderView.ReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object result) {
                //do nothing
            }
        });
        FrameLayout parent = findViewById(R.id.tbsView);
        // preOpen decides between two outcomes: attaching the reader and calling openFile, or
        // revealing the not-supported layout.
        boolean result = mReaderView.preOpen(mExtension, false);
        Log.d(TAG, "will open file " + mFilePath + ", preOpen result: " + result + ", extension: " + mExtension);
        if (result) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            parent.addView(mReaderView, lp);

            mReaderView.openFile(bundle);

        } else {
            LinearLayout unsupportLayout = findViewById(R.id.notSupportLayout);
            unsupportLayout.setVisibility(View.VISIBLE);
            Log.e(TAG, "open file failed." + mFilePath);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReaderView is assigned only after setupFileViewer has renamed the file, so the rename
        // back runs only when a rename was attempted.
        if (mReaderView != null) {
            Log.d(TAG, "TbsWebViewActivity onDestroy");
            File originalFile = new File(mFilePath);
            File newFile = new File(mNewFilePath);
            newFile.renameTo(originalFile);
            mReaderView.onStop();
        }
    }
}
