/*
 * Static helpers that each forward their arguments to one Android framework or widget method and
 * return its result unchanged, keeping no state between calls. The overloads of m differ only in
 * parameter types, so the argument types a caller passes decide which one runs.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.media.MediaParser;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.inspector.InspectionCompanion;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws IOException {
        // Returns read's int result as is; bytes land in bArr starting at offset i, at most i2 of
        // them.
        return inputReader.read(bArr, i, i2);
    }

    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static MediaParser.InputReader m(Object obj) {
        // A plain cast: null passes through, and any other object that is not an InputReader
        // throws ClassCastException.
        return (MediaParser.InputReader) obj;
    }

    public static InspectionCompanion.UninitializedPropertyMapException m_2() {
        // The exception is only built and returned here, not thrown, so throwing it is the
        // caller's job.
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static void m_3() {
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void m(NavigationBarItemView navigationBarItemView, boolean z) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Its parameter list matches the m overload above, so it needs its own name; it calls
     * onProvideAutofillVirtualStructure instead.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
