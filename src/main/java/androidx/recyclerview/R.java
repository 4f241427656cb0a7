package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 0x7F010001;
        public static int fastScrollHorizontalThumbDrawable = 0x7F010002;
        public static int fastScrollHorizontalTrackDrawable = 0x7F010003;
        public static int fastScrollVerticalThumbDrawable = 0x7F010004;
        public static int fastScrollVerticalTrackDrawable = 0x7F010005;
        public static int layoutManager = 0x7F010012;
        public static int recyclerViewStyle = 0x7F010015;
        public static int reverseLayout = 0x7F010016;
        public static int spanCount = 0x7F010018;
        public static int stackFromEnd = 0x7F010019;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 0x7F030007;
        public static int fastscroll_margin = 0x7F030008;
        public static int fastscroll_minimum_range = 0x7F030009;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7F03000A;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7F03000B;
        public static int item_touch_helper_swipe_escape_velocity = 0x7F03000C;
    }

    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 0x7F050048;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] RecyclerView = new int[]{
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd
        };
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
