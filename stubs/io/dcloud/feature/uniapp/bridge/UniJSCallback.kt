// Stand-in for the uni-app host SDK: the JavaScript callback a module answers through.
package io.dcloud.feature.uniapp.bridge

interface UniJSCallback {
    fun invoke(data: Any?)
}
