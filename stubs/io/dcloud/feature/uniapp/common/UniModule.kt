// Stand-in for the uni-app host SDK: the base class of a native module.
package io.dcloud.feature.uniapp.common

import io.dcloud.feature.uniapp.UniSDKInstance

abstract class UniModule {
    /** Set by the host when it creates the module. */
    @JvmField
    var mUniSDKInstance: UniSDKInstance? = null

    /** Called by the host when the page's Activity is destroyed. */
    open fun onActivityDestroy() {}
}
