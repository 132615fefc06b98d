package hundred.five.malta.volume.booster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skip loading assets in the layout editor preview.
        if (isInEditMode())
            return;
        // The first styleable attribute holds an asset path for the font. If it is null, the
        // default typeface is kept.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        final String customFont = a.getString(R.styleable.TypefacedTextView_customFont);
        a.recycle();
        if (customFont != null) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), customFont));
        }
    }

}
