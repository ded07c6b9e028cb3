/* Stand-in for the Fresco fork's drawee hierarchy (com.facebook.drawee.generic.TTGenericDraweeHierarchy): Fresco's GenericDraweeHierarchy. */
package com.facebook.drawee.generic;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

/** The hierarchy TTSimpleDraweeView holds: Fresco's own, built from a builder or from XML attributes. */
public class TTGenericDraweeHierarchy extends GenericDraweeHierarchy {

    public TTGenericDraweeHierarchy(GenericDraweeHierarchyBuilder builder) {
        super(builder);
    }

    public static TTGenericDraweeHierarchy create(Resources resources) {
        return new TTGenericDraweeHierarchy(new GenericDraweeHierarchyBuilder(resources));
    }

    public static TTGenericDraweeHierarchy inflate(Context context, AttributeSet attrs) {
        return new TTGenericDraweeHierarchy(GenericDraweeHierarchyInflater.inflateBuilder(context, attrs));
    }
}
