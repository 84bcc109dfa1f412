// Stand-in for the uni-app host SDK: the page instance the host hands to each module.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context)
