/*
 * Uploads local files to, and downloads objects from, Alibaba Cloud OSS for React Native. It
 * resolves a promise with true on completion and emits progress events in the meantime. Both
 * transfers share one lazily built client. On a SignatureDoesNotMatch service error they drop that
 * client and repeat the request once with a fresh one. The latest upload and download tasks are
 * kept so cancel can stop them, and clean drops the cached client.
 */
package cn.raltalin.light.oss;

import cn.raltalin.light.util.event.EventSender;
import com.tallevik.alioss.AliOssUtil;
import com.tallevik.logger.Logger;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AliOss extends ReactContextBaseJavaModule {
  private static final String TAG = "alioss";
  /**
   * Static and set by each constructor; used to build the client and to emit progress events.
   */
  private static ReactContext context;

  /**
   * Rejection codes passed to JavaScript: client failures here, then service or file-writing
   * failures, then cancellations.
   */
  private static final String E_CLIENT_ERROR = "NETWORK_ERROR";
  private static final String E_SERVER_ERROR = "SYSTEM_ERROR";
  private static final String E_CANCEL_ERROR = "CANCEL_ERROR";

  /**
   * Built on first use and reused afterwards; clean and a signature retry clear it so the next
   * transfer builds a new one.
   */
  private OSS ossClient;
  /**
   * Only the most recent upload; starting another replaces it, so cancel reaches just the newest.
   */
  private OSSAsyncTask<PutObjectResult> putTask;
  private OSSAsyncTask<GetObjectResult> getTask;

  public AliOss(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
  }

  @Override
  public String getName() {
    return "AliOss";
  }


  /**
   * Once a client exists, its region and url arguments are ignored; a transfer to another endpoint
   * needs clean first.
   */
  private OSS client(String region, String url) {
    if (ossClient != null) {
      return ossClient;
    }

    ossClient = new AliOssUtil().client(context, region, url);

    return ossClient;
  }

  @ReactMethod
  public void upload(final String objectKey, final String uploadFilePath, final String bucketName, final String region,
                     final String url, final String type, final String filename,
                     final Promise promise) {
    // Public calls always allow one retry.
    upload(objectKey, uploadFilePath, bucketName, region, url, type, filename, true, promise);
  }

  private void upload(final String objectKey, final String uploadFilePath, final String bucketName,
                      final String region, final String url, final String type, final String filename,
                      final boolean retry, final Promise promise) {

    Logger.d(TAG, "start upload %s, %s, %s, %s, %s", objectKey, uploadFilePath, bucketName, region, url);

    // 构造上传请求。
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentType(type);
    // A null filename leaves Content-Disposition unset; otherwise the value is used as given.
    if (filename != null) {
      metadata.setContentDisposition(filename);
    }
    PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath, metadata);

    // 异步上传时可以设置进度回调。
    put.setProgressCallback((request, currentSize, totalSize) -> {
      WritableMap payload = Arguments.createMap();
      // Reports the bytes sent so far and the total size for the current upload.
      payload.putDouble("bytes", currentSize);
      payload.putDouble("totalBytes", totalSize);

      EventSender.emit(context, "alioss-upload-progress", payload);
    });

    OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        Logger.d(TAG, result.getServerCallbackReturnBody());
        promise.resolve(true);
      }

      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常。
        if (clientException != null) {
          // 本地异常，如网络异常等。
          if (clientException.isCanceledException()) {
            Logger.d(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            Logger.e(TAG, clientException);
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }

        if (serviceException != null) {
          // 服务异常。
          if (retry && serviceException.getErrorCode().equals("SignatureDoesNotMatch")) {
            Logger.d(TAG, "upload signature error, retry");

            ossClient = null;

            upload(objectKey, uploadFilePath, bucketName, region, url, type, filename, false, promise);
          } else {
            Logger.d(TAG, "ErrorCode " + serviceException.getErrorCode());
            Logger.d(TAG, "RequestId " + serviceException.getRequestId());
            Logger.d(TAG, "HostId " + serviceException.getHostId());
            Logger.d(TAG, "RawMessage " + serviceException.getRawMessage());
            Logger.e(TAG, serviceException);

            promise.reject(E_SERVER_ERROR, serviceException.getMessage(), serviceException);
          }
        }
      }
    };

    // 异步上传。
    putTask = client(region, url).asyncPutObject(put, callback);
  }

  @ReactMethod
  public void download(final String objectKey, final String downloadFilePath, final String bucketName,
                       final String region, final String url, final String type,
                       final Promise promise) {
    download(objectKey, downloadFilePath, bucketName, region, url, type, true, promise);
  }

  private void download(final String objectKey, final String downloadFilePath, final String bucketName,
                        final String region, final String url, final String type, final boolean retry,
                        final Promise promise) {

    Logger.d(TAG, "start download %s, %s, %s, %s, %s", objectKey, downloadFilePath, bucketName, region, url);

    // 构造下载文件请求。
    GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);

    get.setProgressListener((request, currentSize, totalSize) -> {
      WritableMap payload = Arguments.createMap();
      // Unlike upload, the bytes received so far go under totalBytes and the full size under
      // totalBytesExpected.
      payload.putDouble("totalBytes", currentSize);
      payload.putDouble("totalBytesExpected", totalSize);

      EventSender.emit(context, "alioss-download-progress", payload);
    });

    OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
      @Override
      public void onSuccess(GetObjectRequest request, GetObjectResult result) {
        // 请求成功。
        Logger.d(TAG, result.getContentLength());

        InputStream inputStream = result.getObjectContent();

        // Copies the object body in 2048-byte chunks.
        byte[] buffer = new byte[2048];
        int len;

        FileOutputStream outputStream;

        try {
          // type is appended directly to the path, e.g. "dir/photo" plus ".jpg" writes
          // "dir/photo.jpg".
          outputStream = new FileOutputStream(downloadFilePath + type);

          while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
          }

          outputStream.close();
          inputStream.close();

          promise.resolve(true);
        } catch (IOException e) {
          Logger.e(TAG, e);

          // A read or write failure rejects with SYSTEM_ERROR and an empty message, with the
          // IOException attached as the cause.
          promise.reject(E_SERVER_ERROR, "", e);
        }
      }

      @Override
      public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // 请求异常。
        if (clientException != null) {
          // 本地异常，如网络异常等。
          if (clientException.isCanceledException()) {
            Logger.d(TAG, clientException.getMessage());
            promise.reject(E_CANCEL_ERROR, clientException.getMessage(), clientException);
          } else {
            Logger.e(TAG, clientException);
            promise.reject(E_CLIENT_ERROR, clientException.getMessage(), clientException);
          }
        }

        if (serviceException != null) {
          // 服务异常。
          if (retry && serviceException.getErrorCode().equals("SignatureDoesNotMatch")) {
            Logger.d(TAG, "download signature error, retry");

            ossClient = null;

            download(objectKey, downloadFilePath, bucketName, region, url, type, false, promise);
          } else {
            Logger.d(TAG, "ErrorCode " + serviceException.getErrorCode());
            Logger.d(TAG, "RequestId " + serviceException.getRequestId());
            Logger.d(TAG, "HostId " + serviceException.getHostId());
            Logger.d(TAG, "RawMessage " + serviceException.getRawMessage());
            Logger.e(TAG, serviceException);

            // Unlike upload, the rejection message is empty; the service exception is attached as
            // the cause.
            promise.reject(E_SERVER_ERROR, "", serviceException);
          }
        }
      }
    };

    // Kept so cancel can stop this download; a signature retry replaces it with the new task.
    getTask = client(region, url).asyncGetObject(get, callback);
  }

  /**
   * Only "upload" or "download" selects a task; any other type cancels nothing, and the promise
   * resolves true either way. The cancelled transfer's own promise settles separately through its
   * callback.
   */
  @ReactMethod
  public void cancel(String type, Promise promise) {
    Logger.d(TAG, "cancel");

    if ("upload".equals(type) && putTask != null) {
      Logger.d(TAG, "cancel upload");
      putTask.cancel();
    }

    if ("download".equals(type) && getTask != null) {
      Logger.d(TAG, "cancel download");
      getTask.cancel();
    }

    promise.resolve(true);
  }

  /**
   * Forgetting the client makes the next transfer build a new one, which picks up new region or
   * url values.
   */
  @ReactMethod
  public void clean(Promise promise) {
    if (ossClient != null) {
      ossClient = null;
    }

    promise.resolve(true);
  }
}
