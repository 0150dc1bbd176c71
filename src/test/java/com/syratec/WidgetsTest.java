/*
 * Lays out and draws the app's custom views, then checks their pixels and offsets. The scrim
 * layouts must shade only their inset bands. SelectiveDividerItemDecoration must add space and
 * draw a line only before items whose holder asks for one. ScrollingTextView must keep reporting
 * focus. NATIVE graphics mode makes Canvas draw real pixels into the bitmaps that the assertions
 * read.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * An activity, so the views pick up the app's theme and resources.
     */
    private final Context context = Robolectric.setupActivity(MainActivity.class);

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() throws Exception {
        for (Class<? extends View> type : new Class[] { ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class }) {
            // Built with null attributes, so each layout runs on its defaults.
            View view = type.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(context, null);
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 100, 100);
            // Invoked through reflection on each class itself. The rect sets a 10 px top inset and
            // a 20 px bottom inset, with none at the sides.
            type.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(view, new Rect(0, 10, 0, 20));
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // y 5 lies in the top band (0 to 10) and y 90 in the bottom band (80 to 100). y 50
            // lies between them and must stay clear.
            assertEquals(type.getSimpleName(), 0x44, Color.alpha(bitmap.getPixel(50, 5)));
            assertEquals(type.getSimpleName(), 0x44, Color.alpha(bitmap.getPixel(50, 90)));
            assertEquals(type.getSimpleName(), 0, Color.alpha(bitmap.getPixel(50, 50)));
        }
    }

    /**
     * A holder that answers the decoration's question from its adapter position.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean wantsDivider() {
            // Even adapter positions, 0 and 2 of the four items, ask for a divider.
            return getAdapterPosition() % 2 == 0;
        }
    }

    @Test
    public void dividersOnlyBeforeTheItemsThatAskForOne() {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView text = new TextView(context);
                // Each item is 10 px tall, so all four fit in the 400 px list and a child's index
                // equals its adapter position.
                text.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(text);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null,
                LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        Rect offsets = new Rect();
        // State is passed as null. Item 1 is odd, so it gets only the base top spacing.
        decoration.getItemOffsets(offsets, recycler.getChildAt(1), recycler, null);
        int spacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        assertEquals(new Rect(0, spacing, 0, 0), offsets);
        // The same Rect is reused. Item 2 asks for a divider, so its top offset grows past the
        // spacing to make room for it.
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, null);
        assertTrue(offsets.top > spacing);
        Bitmap bitmap = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        // Draws the dividers of the laid-out children into the bitmap.
        decoration.onDraw(new Canvas(bitmap), recycler, null);
        // In the gap above the item, not over the item.
        int dividerAt2 = recycler.getChildAt(2).getTop() - 1;
        // The row just above item 2 carries paint while item 2's first row does not. The row above
        // item 1 stays empty because item 1 asked for no divider.
        assertTrue(Color.alpha(bitmap.getPixel(50, dividerAt2)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(50, dividerAt2 + 1)));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, recycler.getChildAt(1).getTop() - 1)));
    }

    @Test
    public void scrollingTextKeepsActingFocused() {
        ScrollingTextView text = new ScrollingTextView(context);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(text);
        // Focusable and inside a parent, so requestFocus really gives it focus before the focus is
        // cleared.
        text.setFocusable(true);
        text.requestFocus();
        text.clearFocus();
        // On an ordinary View, clearFocus would make isFocused false; ScrollingTextView must still
        // answer true.
        assertTrue(text.isFocused());
    }
}
