/*
 * Builds an OSS client for a React Native context that gets its credentials from an STS URL and
 * applies fixed timeout, concurrency and retry settings.
 */
package com.tallevik.alioss

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.facebook.react.bridge.ReactContext
import com.tallevik.logger.Logger

class AliOssUtil {
  private val tag = "alioss"

  fun client(
    context: ReactContext,
    ossEndpoint: String,
    ossStsUrl: String
  ): OSS {
    Logger.d(tag, "create client", ossEndpoint, ossStsUrl)

    // The SDK provider requests temporary credentials from ossStsUrl when the client needs them,
    // so no access key is passed in here.
    val credentialProvider = OSSAuthCredentialsProvider(ossStsUrl)

    val clientConfiguration = ClientConfiguration()
    clientConfiguration.connectionTimeout = 15 * 1000 // 连接超时15秒
    clientConfiguration.socketTimeout = 15 * 1000 // socket超时15秒
    clientConfiguration.maxConcurrentRequest = 5 // 最大并发请求数5个
    clientConfiguration.maxErrorRetry = 2 // 失败后最大重试次数2次

    return OSSClient(context, ossEndpoint, credentialProvider, clientConfiguration)
  }
}
