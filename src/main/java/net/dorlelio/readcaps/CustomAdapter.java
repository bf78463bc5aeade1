package net.dorlelio.readcaps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list owned by BackgroundService. Style comes from static fields, so every
 * instance shares one font size, alpha and background setting.
 */
public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder>{
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private Handler mHandler;

        public ViewHolder(View view) {
            super(view);

            mHandler = new Handler();

            textView = view.findViewById(R.id.textView);
            resetTextView(textView);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    // data set (by passing in the constructor)
    private List<String> localDataSet;

    private final Handler mHandler;

    /**
     * Set by BackgroundService from preferences. These defaults apply only until the preferences
     * are loaded.
     */
    public static float fontAlpha = 0.5f;
    public static int fontSize = 15;
    public static boolean fontBackground = true;


    public CustomAdapter(List<String> dataSet) {
        mHandler = new Handler();

        localDataSet = dataSet;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.text_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Re-apply the text style when a view is attached to the window
    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        // A holder can sit in the recycled pool while the style changes, so the style is applied
        // again when it returns to the screen.
        resetTextView(holder.getTextView());
        super.onViewAttachedToWindow(holder);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        resetTextView(viewHolder.getTextView());

        try {
            // The list can change before the adapter is notified, so position may be out of range.
            // The row then keeps its previous text.
            String msg = localDataSet.get(position);
            viewHolder.getTextView().setText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    public static void setFontSize(int sp) {
        CustomAdapter.fontSize = sp;
    }
    public static void setFontAlpha(float alpha) {
        CustomAdapter.fontAlpha = alpha;
    }
    public static void setFontBackground(boolean display) {
        CustomAdapter.fontBackground = display;
    }

    private static void resetTextView(TextView textView)
    {
        // Null when the row layout has no R.id.textView.
        if (textView == null) {return;}
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, CustomAdapter.fontSize);

        Drawable d = null;
        if (fontBackground) {
            Context ctx = textView.getContext();
            d = ctx.getDrawable(R.drawable.shape_corner_radius);
        }
        // The background goes on the row's parent layout, not on the TextView. It is skipped while
        // the TextView has no parent.
        ViewGroup parent = (ViewGroup)textView.getParent();
        if( parent != null) {
            parent.setBackground(d);
        }
    }
}
