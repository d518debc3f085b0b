/*
 * Static helpers that construct platform objects or set a platform field, one operation per
 * helper, with overloads of m told apart by parameter list. The date format built is the ICU one.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.icu.text.SimpleDateFormat;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static SimpleDateFormat m(String str) {
        return new SimpleDateFormat(str);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m() {
    }

    public static void m$1() {
    }

    /**
     * Stores the caller's array reference itself, so later edits to that array show through
     * editorInfo.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Named m_2 because m(String) is already taken by the date-format helper.
     */
    public static FileSystemException m_2(String str) {
        return new FileSystemException(str);
    }

    public static void m$2() {
    }
}
