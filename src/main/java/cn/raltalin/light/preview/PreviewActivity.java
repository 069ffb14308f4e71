/*
 * Hosts the preview screen. onCreate inflates activity_preview, reads the filePath and fileExt
 * extras from the launching Intent, finds the content FrameLayout, and then builds a Bundle
 * describing the file. The Bundle gets the container's height only after a posted task runs,
 * because the view has not been measured yet during onCreate. Teardown goes through destroy, which
 * is reached from onPause while finishing and again from onDestroy, with a flag so the views are
 * cleared once.
 */
package cn.raltalin.light.preview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 预览渲染页面
 */
public class PreviewActivity extends AppCompatActivity {
    private FrameLayout mFlRoot; // 容器：FrameLayout
    private RelativeLayout mRl;
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview); // 加载布局文件

        // 读取参数
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filePath");
        String fileExt = intent.getStringExtra("fileExt");

        // 初始化视图
        initView();
        // 打开并渲染文件
        openFile(filePath, fileExt);
    }

    // 初始化视图
    private void initView() {
        mFlRoot = findViewById(R.id.content);
    }

    // 打开并渲染文件
    private void openFile(final String filePath, final String fileExt) {
        final Bundle param = new Bundle();

        param.putString("filePath", filePath);
        param.putString("fileExt", fileExt);
        // getExternalFilesDir gives an app-specific "temp" directory. The Android call returns
        // null when shared storage is unavailable, and getAbsolutePath would then throw.
        param.putString("tempPath", getExternalFilesDir("temp").getAbsolutePath());

        // post defers the read until after the first layout pass, so getHeight returns the
        // measured size rather than 0.
        mFlRoot.post(new Runnable() {
            @Override
            public void run() {
                int resultHeight = mFlRoot.getHeight();
                param.putInt("set_content_view_height", resultHeight);
            }
        });
    }

    /**
     * 销毁处理
     */
    private void destroy() {
        // Both onPause (when finishing) and onDestroy call this method, and the flag makes
        // removeAllViews run only once.
        if (isDestroyed) {
            return;
        }
        mFlRoot.removeAllViews();
        isDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            destroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener right away makes it fire only for the first layout after
                // the configuration change.
                mFlRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int flRootW = mFlRoot.getWidth();
                int flRootH = mFlRoot.getHeight();
            }
        });
    }
}
