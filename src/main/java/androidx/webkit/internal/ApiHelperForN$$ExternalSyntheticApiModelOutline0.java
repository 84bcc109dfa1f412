/*
 * Static helpers that each wrap exactly one platform call: building a TouchDelegateInfo from a
 * map, creating a TracingConfig.Builder, setting EditorInfo content MIME types, and passing
 * styleable attribute data to a RecyclerView. The class keeps no state, so its methods can be
 * called in any order.
 */
package androidx.webkit.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * Assigns the array reference itself, not a copy, so later edits to the caller's array show
     * through this EditorInfo.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Every argument is passed on unchanged and in the same order.
     */
    public static void saveStyleableAttributeData(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
