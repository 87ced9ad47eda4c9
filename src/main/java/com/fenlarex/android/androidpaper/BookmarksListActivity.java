/*
 * Shows the user's saved bookmarks as a grid of stacks and lets them open, rename or delete them.
 * Each plain bookmark becomes its own stack, while search bookmarks that share a time stamp are
 * grouped into one stack. onResume calls requestRefresh, which calls refreshBookmarks; that method
 * rebuilds the stacks from the BookmarkManager and feeds them, sorted, to BookmarksListAdapter.
 * Tapping a one-bookmark stack opens its page in AndroidPaperActivity. Tapping a group opens a
 * PopupWindow that lists the group's bookmarks and supports tap-to-open and swipe-to-delete. A
 * long press starts a multi-choice action mode whose selectedItems list is shared with the
 * adapter; the grid scroll position and any open popup are saved with the instance state and
 * reopened in onResume.
 */
package com.fenlarex.android.androidpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.db.Bookmark.BookmarkManager;
import com.fenlarex.android.androidpaper.db.Bookmark.BookmarkStack;
import com.fenlarex.android.androidpaper.db.Bookmark;
import com.fenlarex.android.db.DatabaseException;
import com.fenlarex.android.lib.swipetodismiss.SwipeDismissRecyclerViewTouchListener;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.fenlarex.android.services.contentmanager.impl.ServicesActivity;
import com.fenlarex.android.view.AnimatedGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookmarksListActivity extends ServicesActivity {
    /**
     * Extra set to true on every Intent that opens AndroidPaperActivity from a bookmark, in both
     * the grid and the popup click paths.
     */
    public static final String IS_BOOKMARK = "IS_BOOKMARK";
    /**
     * The key for retrieved/saving the grids scroll position
     */
    private static final String SCROLL_POSITION_KEY = "SCROLL_POSITION_KEY";
    /**
     * The key for retrieved/saving the popups parent position
     */
    private static final String POPUP_PARENT_POSITION = "POPUP_PARENT_POSITION";
    /**
     * The key for retrieved/saving the popups scroll position
     */
    private static final String POPUP_SCROLL_POSITION_KEY = "POPUP_SCROLL_POSITION_KEY";

    /**
     * Set in onCreate from the support action bar; it carries the bookmarks title and the up arrow
     * that onOptionsItemSelected handles.
     */
    ActionBar mActionBar;

    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Stacks keyed by bookmark time stamp, built anew on every refreshBookmarks call; search
     * bookmarks with equal stamps land in the same entry.
     */
    private Map<Long, BookmarkStack> mBookmarkStacks;
    /**
     * Read from resources in onCreate; it picks the grid column count and whether the popup list
     * scrolls vertically or horizontally.
     */
    private boolean mIsLandscape;
    private boolean mIsTablet;

    /**
     * The popup most recently built by popupWindow, with its list below; onSaveInstanceState and
     * onResume read them to save and reopen an open popup.
     */
    private PopupWindow mPopupWindow;
    private RecyclerView mPopUpRecyclerView;

    private BookmarksListAdapter mAdapter;
    private AnimatedGridView mGridView;
    /**
     * Loading view inflated lazily from a ViewStub by showLoadingMessage and cached, because an
     * inflated stub no longer exists in the layout.
     */
    private View mPageLoadStub = null;

    /**
     * Grid position to scroll to after the next refresh, where -1 means none;
     * onRestoreInstanceState sets it and refreshBookmarks consumes it and resets it to -1.
     */
    private int mRestoreIndex = -1;

    /**
     * The bookmark stacks currently selected in the action mode
     */
    private List<BookmarkStack> selectedItems = new LinkedList<>();

    /**
     * Represents the position of the items parent when popup was opened
     */
    private int mPopUpParentPosition = -1;
    /**
     * Represents the index to scroll the popup to when the activity is recreated
     */
    private int mPopupRestoreIndex = -1;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; getView shows the selection
     * overlay only while it is set, so no overlay lingers after the mode ends.
     */
    private boolean mActionMode;
    /**
     * Dismissed in onPause whenever it is non-null.
     */
    AlertDialog mAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Edge-to-edge lets content draw behind the system bars; the insets listener set on the
        // grid below pads it back inside them.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_list);

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.menu_bookmarks));
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mSwipeContainer = findViewById(R.id.swipe_container);
        // A pull-to-refresh already shows the spinner, so this passes null and requestRefresh does
        // not set refreshing again.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh(null);
            }
        });

        // Stays visible until refreshBookmarks, first run from onResume, hides it.
        showLoadingMessage();

        //get bookmark grid view
        mGridView = findViewById(R.id.bookmarks_view_id);
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        mIsLandscape = getResources().getBoolean(R.bool.isLandscape);
        // Columns: tablet landscape 4, tablet portrait 3, phone landscape 3, phone portrait 2.
        mGridView.setNumColumns(mIsTablet ? (mIsLandscape ? 4 : 3) : (mIsLandscape ? 3 : 2));

        //apply inset
        ViewCompat.setOnApplyWindowInsetsListener(mGridView, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            return insets;
        });

        //apply adapter
        mAdapter = new BookmarksListAdapter(this, R.layout.bookmark_row, new ArrayList<BookmarkStack>());
        // In multiple-modal mode a long press starts the contextual action mode driven by the
        // listener below and lets more items be checked.
        mGridView.setChoiceMode(AnimatedGridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                BookmarkStack item = mAdapter.getItem(position);
                if (checked) {
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                        // Calculate the child index based off the grid's first visible position
                        int insertionIndex = position - mGridView.getFirstVisiblePosition();
                        final View view = mGridView.getChildAt(insertionIndex);
                        view.findViewById(R.id.bookmark_selected).setVisibility(View.VISIBLE);
                    }
                } else {
                    selectedItems.remove(item);
                    int insertionIndex = position - mGridView.getFirstVisiblePosition();
                    final View view = mGridView.getChildAt(insertionIndex);
                    view.findViewById(R.id.bookmark_selected).setVisibility(View.GONE);
                }
                // The title shows the count, for example 3 followed by the selected text.
                actionMode.setTitle(selectedItems.size() + " " + getString(R.string.bookmark_selected_text));

                // Edit is offered only for exactly one selection, because the edit action reads
                // selectedItems.get(0).
                if (selectedItems.size() == 1) {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(true);
                } else {
                    actionMode.getMenu().findItem(R.id.action_edit).setVisible(false);
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.bookmark_cab_menu, menu);
                // Read by getView to decide whether selection overlays may be drawn.
                mActionMode = true;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_edit) {
                    // The edit dialog is prefilled with the title of the only selected stack.
                    final View view = getLayoutInflater().inflate(R.layout.bookmark_edit_title, null);
                    final TextView editTextView = view.findViewById(R.id.edit_text);
                    editTextView.setText(selectedItems.get(0).title);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BookmarksListActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.edit_title));
                    builder.setView(view);
                    // positive button
                    builder.setPositiveButton(getString(R.string.proceed_button), new DialogInterface.OnClickListener() {
                        // The writable database is fetched once, when this listener is created as
                        // the dialog is built, not on each click.
                        SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A type 0 stack holds one plain bookmark whose title_text is saved.
                            // Any other stack is a search group whose bookmarks all carry the same
                            // search_title, so each one is changed and saved. On a
                            // DatabaseException a toast is shown, but the in-memory title and the
                            // grid row are still updated.
                            BookmarkStack bookmarkstack = selectedItems.get(0);
                            String bookmarkText = editTextView.getText().toString();
                            bookmarkstack.title = bookmarkText;
                            try {
                                // Update database for each bookmark
                                if (bookmarkstack.type == 0) {
                                    Bookmark b = bookmarkstack.bookmarks.get(0);
                                    b.title_text = bookmarkText;
                                    b.save(db);
                                } else {
                                    for (Bookmark b : bookmarkstack.bookmarks) {
                                        b.search_title = bookmarkText;
                                        b.save(db);
                                    }
                                }
                            } catch (DatabaseException e) {
                                Toast.makeText(BookmarksListActivity.this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
                            }
                            // The row is found by the stack's id, because the adapter's sorted
                            // order need not match the order of selection.
                            int editPosition = mAdapter.findPositionById(bookmarkstack.id);
                            int firstVisiblePostion = mGridView.getFirstVisiblePosition();
                            // Update the adapter
                            mAdapter.updateTitle(editPosition, bookmarkText);
                            // Update the UI; a row scrolled out of sight is bound anew when it shows
                            View row = mGridView.getChildAt(editPosition - firstVisiblePostion);
                            TextView rowTitle = row == null ? null : row.findViewById(R.id.row_title);
                            if (rowTitle != null) rowTitle.setText(bookmarkstack.title);
                            // Hides the keyboard raised by the dialog's text field before the
                            // dialog closes.
                            AndroidPaperApplication.hideKeyboard(BookmarksListActivity.this);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AndroidPaperApplication.hideKeyboard(BookmarksListActivity.this);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (itemId == R.id.action_discard) {
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(BookmarksListActivity.this);
                    deleteBuilder.setCancelable(true);
                    deleteBuilder.setTitle(getString(R.string.are_you_sure));
                    deleteBuilder.setMessage(getString(R.string.confirm_bookmark_delete));
                    // positive button
                    deleteBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        // As in the edit dialog, the database handle is taken when this listener
                        // is built.
                        SQLiteDatabase db = AndroidPaperApplication.getDBHelperInstance().getWritableDatabase();

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Delete Bookmark
                            boolean allBookmarksDeleted = true;
                            Iterator<BookmarkStack> iterator = selectedItems.iterator();
                            while (iterator.hasNext()) {
                                BookmarkStack bs = iterator.next();
                                Iterator<Bookmark> bookmarkIterator = bs.bookmarks.iterator();
                                try {
                                    while (bookmarkIterator.hasNext()) {
                                        Bookmark bookmark = bookmarkIterator.next();
                                        bookmark.delete(db);
                                    }
                                    // mItems is the adapter's own list field; removing from it
                                    // here is what the updateItems call below reloads from.
                                    if (mAdapter.mItems.contains(bs))
                                        mAdapter.mItems.remove(bs);
                                    iterator.remove();
                                } catch (DatabaseException e) {
                                    allBookmarksDeleted = false;
                                }
                            }
                            if (!allBookmarksDeleted) {
                                Toast.makeText(BookmarksListActivity.this, getString(R.string.bookmark_delete_failed), Toast.LENGTH_SHORT).show();
                            }

                            // Update the UI
                            mAdapter.updateItems(mAdapter.mItems);

                            // With no stacks left, the empty-list view replaces the grid.
                            if (mAdapter.mItems.size() == 0) {
                                findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
                                mGridView.setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.empty_list).setVisibility(View.GONE);
                                mGridView.setVisibility(View.VISIBLE);
                            }

                            // Ending the action mode runs onDestroyActionMode, which clears
                            // whatever is still selected.
                            actionMode.finish();
                            dialogInterface.dismiss();
                        }
                    });
                    // negative button
                    deleteBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    deleteBuilder.create().show();
                } else if (itemId == R.id.action_select_all) {
                    // Select All items
                    for (int i = 0; i < mAdapter.mItems.size(); i++) {
                        BookmarkStack stack = mAdapter.getItem(i);
                        if (!selectedItems.contains(stack)) {
                            selectedItems.add(stack);
                            mGridView.setItemChecked(i, true);

                            // Update the UI
                            int firstVisiblePostion = mGridView.getFirstVisiblePosition();
                            // Only rows on screen get their overlay now; rows scrolled in later
                            // get it from getView, which checks selectedItems.
                            View v = mGridView.getChildAt(i - firstVisiblePostion);
                            if (v != null) {
                                View background = v.findViewById(R.id.bookmark_selected);
                                background.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Update the CAB title
                    actionMode.setTitle(selectedItems.size() + " " + getString(R.string.bookmark_selected_text));
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clearing here makes getView stop drawing overlays on the next bind.
                mActionMode = false;
                selectedItems.clear();
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A type 0 stack opens its single bookmark directly; any other stack opens the
                // popup instead. When getIssue gives null, nothing happens.
                BookmarkStack bs = mAdapter.getItem(position);
                if (bs.type == 0) {
                    // Reset so that onResume will not reopen a popup for this tap.
                    mPopUpParentPosition = -1;
                    Issue issue = mBookmarkManager.getIssue(bs.bookmarks.get(0));
                    if (issue != null) {
                        //Go To Page
                        Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
                        intent.putExtra(IS_BOOKMARK, true);
                        // The target page is handed over through the SettingsFile singleton rather
                        // than the intent.
                        SettingsFile.getInstance(getApplicationContext()).setPageSpec(new PageSpec(bs.bookmarks.get(0).page_number, issue));
                        if ((getIntent() != null)) {
                            // When started with the IS_PAPER_ACTIVITY flag, this activity sets a
                            // result with the intent and finishes, returning to the caller;
                            // otherwise it starts a new AndroidPaperActivity.
                            if (getIntent().getBooleanExtra(IS_PAPER_ACTIVITY, false)) {
                                BookmarksListActivity.this.setResult(RESULT_CANCELED, intent);
                                BookmarksListActivity.this.finish();
                            } else {
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    popupWindow(bs.bookmarks);
                    // The grid position is recorded so onSaveInstanceState can store it and
                    // onResume can reopen this stack's popup.
                    mPopUpParentPosition = position;
                }
            }
        });
        mGridView.setAdapter(mAdapter);
        findViewById(R.id.empty_list).setVisibility(View.GONE);
        // Created here, before onResume's refresh, which is its first user; the click handlers
        // above also use it, but only once the user taps.
        mBookmarkManager = new BookmarkManager();
    }

    /**
     * Builds and shows a centred popup that lists the given bookmarks and returns it. The list
     * scrolls vertically in portrait and horizontally in landscape. The adapter holds the passed
     * list itself, so a swipe delete also removes the bookmark from the stack that owns that list.
     */
    public PopupWindow popupWindow(List<Bookmark> bookmarks) {
        //get LayoutInflater
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with the grid as parent only to resolve layout params; the view is not attached
        // to the grid.
        View popupView = layoutInflater.inflate(R.layout.bookmark_popup_list, mGridView, false);

        //initialize PopupWindow
        mPopupWindow = new PopupWindow(popupView);

        mPopUpRecyclerView = popupView.findViewById(R.id.bookmarks_view_id);
        int orientation = !mIsLandscape ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL;
        mPopUpRecyclerView.setLayoutManager(new LinearLayoutManager(this, orientation, false));
        BookmarkAdapter adapter = new BookmarkAdapter(bookmarks);
        mPopUpRecyclerView.setAdapter(adapter);
        // A tap on a popup row follows the same navigation as a grid tap; the popup is dismissed
        // first when this activity finishes.
        mPopUpRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bookmark b = ((BookmarkAdapter) mPopUpRecyclerView.getAdapter()).getItem(position);
                Issue issue = mBookmarkManager.getIssue(b);
                if (issue != null) {
                    //Go To Page
                    Intent intent = new Intent(getApplicationContext(), AndroidPaperActivity.class);
                    intent.putExtra(IS_BOOKMARK, true);
                    SettingsFile.getInstance(getApplicationContext()).setPageSpec(new PageSpec(b.page_number, issue));
                    if ((getIntent() != null)) {
                        if (getIntent().getBooleanExtra(IS_PAPER_ACTIVITY, false)) {
                            BookmarksListActivity.this.setResult(RESULT_CANCELED, intent);
                            mPopupWindow.dismiss();
                            BookmarksListActivity.this.finish();
                        } else {
                            startActivity(intent);
                        }
                    }
                }
            }
        }));

        // canDismiss always returns true, so every row can be swiped away. Positions arrive in
        // descending order, so removing the higher ones first keeps the lower ones valid. Only
        // rows whose bookmark was deleted are removed; a failure leaves the row and shows a toast.
        SwipeDismissRecyclerViewTouchListener touchListener =
                new SwipeDismissRecyclerViewTouchListener(
                        mPopUpRecyclerView,
                        new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {
                                for (int position : reverseSortedPositions) {
                                    Bookmark b = ((BookmarkAdapter) mPopUpRecyclerView.getAdapter()).getItem(position);
                                    boolean successful = mBookmarkManager.deleteBookmark(b);
                                    if (successful) {
                                        ((BookmarkAdapter) mPopUpRecyclerView.getAdapter()).removeItem(position);
                                    } else {
                                        Toast.makeText(BookmarksListActivity.this, getString(R.string.bookmark_delete_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // A full refresh follows the per-item removal notices.
                                mPopUpRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        });
        mPopUpRecyclerView.setOnTouchListener(touchListener);
        mPopUpRecyclerView.setOnScrollListener(touchListener.makeScrollListener());

        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_rectangle));
        // Outside-touchable and focusable let a tap outside the popup, or the back key, dismiss
        // it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A popup the user closes is not reopened on resume; one that onSaveInstanceState closes is.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // After onPause the lifecycle is below RESUMED, so the dismiss done in
                // onSaveInstanceState keeps the parent position for reopening.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) mPopUpParentPosition = -1;
            }
        });

        Point dims = AndroidPaperApplication.getScreenDimensions();

        // Calculate the height and width based off the height and width of the bookmark row view.
        // Set popup window to show most appropriately
        View sampleRow = getLayoutInflater().inflate(R.layout.popup_bookmark_row, mPopUpRecyclerView, false);
        // The sample row is measured with AT_MOST at the largest measurable size, which yields its
        // natural size without a real parent.
        sampleRow.measure(View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST));
        int rowHeight = sampleRow.getMeasuredHeight();
        int rowWidth = sampleRow.getMeasuredWidth();
        // Landscape fits whole rows across 80% of the width; for example a 1000 px width and 150
        // px rows give 800/150 = 5 columns, 750 px wide and 1.3 rows high. Portrait works the same
        // way down the height; 1600 px and 200 px rows give 6 rows, 1200 px tall and 1.3 rows
        // wide.
        if (mIsLandscape) {
            int columns = (int) (0.8 * dims.x / rowWidth);
            mPopupWindow.setWidth(rowWidth * columns);
            mPopupWindow.setHeight((int) (rowHeight * 1.3f));
        } else {
            int rows = (int) (0.8 * dims.y / rowHeight);
            mPopupWindow.setWidth((int) (rowWidth * 1.3f));
            mPopupWindow.setHeight(rowHeight * rows);
        }

        mPopupWindow.setContentView(popupView);

        // Showing is posted to the grid so it runs once the grid is attached to its window, whose
        // token showAtLocation needs; this matters on the onResume path.
        mGridView.post(new Runnable() {
            public void run() {
                mPopupWindow.showAtLocation(mGridView, Gravity.CENTER, 0, 0);
                // A saved popup scroll position is applied once and then cleared.
                if (mPopupRestoreIndex != -1) {
                    mPopUpRecyclerView.scrollToPosition(mPopupRestoreIndex);
                    mPopupRestoreIndex = -1;
                }
            }
        });
        return mPopupWindow;
    }

    /**
     * Loads a thumbnail of page position of the issue into cover. A locally stored key is loaded
     * through a localstore: path; otherwise the site URL built from the credentials is used. With
     * no issue the placeholder cover is loaded, and with an issue but no credentials nothing is
     * loaded.
     */
    private void prepareCover(final Issue issue, int position, ImageView cover) {
        if (issue != null) {
            if (mCredentials != null) {
                ImageSpec spec = new ImageSpec(new PageSpec(position, issue), ImageSpec.SIZE_THUMB, 0, 1, "");
                String url;
                if (mLocalStore != null && mContentManager.isKeyAvailableLocally(spec, this)) {
                    url = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(spec));
                } else {
                    url = spec.getURLForSite(mCredentials, mConnectionManager);
                }
                getPicassoInstance().load(url).into(cover);
            }
        } else {
            getPicassoInstance().load(R.drawable.cover).into(cover);
        }
    }

    /**
     * Groups all bookmarks into stacks with ids numbered in the order they are met. Search
     * bookmarks join the stack for their time stamp and set its title to their search_title; each
     * plain bookmark gets its own stack. For example, a plain bookmark at stamp 5 and two searches
     * at stamp 9 give stacks 0 and 1, the second holding two bookmarks.
     */
    protected void refreshBookmarks() {
        List<Bookmark> bookmarks = mBookmarkManager.getAllBookmarks();
        int id = 0;
        mBookmarkStacks = new HashMap<>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.is_search) {
                BookmarkStack stack = mBookmarkStacks.get(bookmark.time_stamp);
                if (stack == null) {
                    stack = new BookmarkStack();
                    stack.id = id;
                    stack.type = 1;
                    stack.bookmarks = new LinkedList<>();
                    stack.time_stamp = bookmark.time_stamp;
                    id++;
                }
                stack.title = bookmark.search_title;
                stack.bookmarks.add(bookmark);
                mBookmarkStacks.put(bookmark.time_stamp, stack);
            } else {
                BookmarkStack stack = new BookmarkStack();
                stack.id = id;
                stack.time_stamp = bookmark.time_stamp;
                stack.type = 0;
                stack.bookmarks = new LinkedList<>();
                stack.bookmarks.add(bookmark);
                stack.title = bookmark.title_text;
                id++;
                mBookmarkStacks.put(bookmark.time_stamp, stack);
            }
        }
        // The adapter is reloaded only when the number of stacks differs from its current count;
        // with equal counts the rows already shown are kept.
        if (mBookmarkStacks.size() != mAdapter.getCount()) {
            // Zeroing both bounds makes getView treat every row as new, so the reloaded grid
            // animates in.
            mGridView.mFirstPosition = 0;
            mGridView.mLastPosition = 0;
            mAdapter.updateItems(new ArrayList<BookmarkStack>(mBookmarkStacks.values()));
        }
        // The empty view depends on the raw bookmark list; an empty list gives an empty map too.
        if (bookmarks.size() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }

        // A restored grid position is scrolled to once and then cleared.
        if (mRestoreIndex != -1) {
            mGridView.smoothScrollToPosition(mRestoreIndex);
            mRestoreIndex = -1;
        }

        hideLoadingMessage();
        // Stops any pull-to-refresh spinner, since the refresh above runs synchronously.
        mSwipeContainer.setRefreshing(false);
    }

    /**
     * A non-null view means the call came from a view click, so the spinner is shown first;
     * refreshBookmarks turns it off again.
     */
    public void requestRefresh(View v) {
        if (v != null) {
            mSwipeContainer.setRefreshing(true);
        }
        refreshBookmarks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from a started activity is passed on as this activity's result,
        // together with its data.
        if (resultCode == RESULT_OK) {
            BookmarksListActivity.this.setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoadingMessage();
        //Dismiss Alert Dialog
        if (mAlert != null) mAlert.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestRefresh(null);
        // If a popup was open before the activity was recreated,
        // open that popup window again, while its stack is still there
        if (mPopUpParentPosition > -1 && mPopUpParentPosition < mAdapter.getCount()) {
            if (mPopupWindow == null || !mPopupWindow.isShowing()) {
                final BookmarkStack stack = (BookmarkStack) mGridView.getAdapter().getItem(mPopUpParentPosition);
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
                mGridView.measure(widthMeasureSpec, heightMeasureSpec);
                popupWindow(stack.bookmarks);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmark_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save view scroll positions
        outState.putInt(SCROLL_POSITION_KEY, mGridView.getFirstVisiblePosition());
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            outState.putInt(POPUP_PARENT_POSITION, mPopUpParentPosition);
            LinearLayoutManager layoutManager = (LinearLayoutManager) mPopUpRecyclerView.getLayoutManager();
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            outState.putInt(POPUP_SCROLL_POSITION_KEY, scrollPosition);
            mPopupWindow.dismiss();
        } else {
            outState.putInt(POPUP_PARENT_POSITION, -1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore view scroll positions
        mRestoreIndex = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        mPopUpParentPosition = savedInstanceState.getInt(POPUP_PARENT_POSITION, -1);
        mPopupRestoreIndex = savedInstanceState.getInt(POPUP_SCROLL_POSITION_KEY, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the stub on first use and caches the result, because once inflated the stub is gone
     * from the layout and findViewById returns null.
     */
    public void showLoadingMessage() {
        if (mPageLoadStub == null) {
            ViewStub stub = findViewById(R.id.stub_import);
            if (stub != null) {
                mPageLoadStub = stub.inflate();
            }
        }
        if (mPageLoadStub != null) {
            mPageLoadStub.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingMessage() {
        if (mPageLoadStub != null) {
            // INVISIBLE hides the loading view but keeps the space it takes in the layout.
            mPageLoadStub.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Grid adapter for bookmark stacks. getView and the helper methods read mItems, while getItem
     * reads the ArrayAdapter's own contents; updateItems fills both in the same sorted order so
     * positions agree.
     */
    private class BookmarksListAdapter extends ArrayAdapter<BookmarkStack> {
        private List<BookmarkStack> mItems;

        public BookmarksListAdapter(Context context, int textViewResourceId,
                                    List<BookmarkStack> objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = BookmarksListActivity.this.getLayoutInflater();
                row = inflater.inflate(R.layout.bookmark_row, parent, false);

                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
                if (holder == null) {
                    holder = new ViewHolder(row);
                    row.setTag(holder);
                }
            }

            BookmarkStack stack = mItems.get(position);

            // The overlay shows only for selected stacks while the action mode is active.
            if (selectedItems.contains(stack) && mActionMode) {
                row.findViewById(R.id.bookmark_selected).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.bookmark_selected).setVisibility(View.INVISIBLE);
            }

            holder.title.setText(stack.title);

            //store card info in 3 separate imageviews
            List<ImageView> imageViews = new ArrayList<>();
            imageViews.add(holder.cover_1);
            imageViews.add(holder.cover_2);
            imageViews.add(holder.cover_3);

            // Fills up to three cover slots from the stack's first three bookmarks.
            prepareCover(stack, imageViews);

            // A row animates when its position is outside the grid's mFirstPosition..mLastPosition
            // range, or when both are 0 with more than one item, the state refreshBookmarks sets
            // before a reload. Rows at or below the first visible one slide up; rows above it
            // slide down.
            if ((position < mGridView.mFirstPosition || position > mGridView.mLastPosition) || (mGridView.mFirstPosition == 0 && mGridView.mLastPosition == 0 && mItems.size() > 1)) {
                Animation animation;

                if (mGridView.getFirstVisiblePosition() <= position) {
                    animation = AnimationUtils.loadAnimation(BookmarksListActivity.this, R.anim.slide_and_fade_up);
                } else {
                    animation = AnimationUtils.loadAnimation(BookmarksListActivity.this, R.anim.slide_and_fade_down);
                }

                final View rowView = row;
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        // Makes sure the row ends visible once its entry animation is over.
                        rowView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationStart(Animation anim) {
                    }
                });

                row.startAnimation(animation);
            }
            return row;
        }

        /**
         * Sorts the given list in place by BookmarkStack's natural order, keeps it as mItems, then
         * clears and refills the ArrayAdapter's contents from it.
         */
        public void updateItems(List<BookmarkStack> items) {
            Collections.sort(items);
            mItems = items;
            clear();
            addAll(mItems);
            notifyDataSetChanged();
        }

        /**
         * Linear search of the sorted list for the stack id; returns -1 when no stack has it.
         */
        public int findPositionById(int id) {
            for (int i = 0; i < mItems.size(); i++)
                if (mItems.get(i).id == id) return i;
            return -1;
        }

        /**
         * Changes only the in-memory title; positions at or past the end are ignored.
         */
        public void updateTitle(int position, String title) {
            if (mItems.size() > position) {
                mItems.get(position).title = title;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Popup list adapter over the list it is given, without copying it, so removeItem also
     * shortens that list.
     */
    private class BookmarkAdapter extends RecyclerView.Adapter<PopUpViewHolder> {
        private List<Bookmark> mItems;

        public BookmarkAdapter(List<Bookmark> objects) {
            mItems = objects;
        }

        @Override
        public PopUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = BookmarksListActivity.this.getLayoutInflater();
            View row = inflater.inflate(R.layout.popup_bookmark_row, parent, false);

            return new PopUpViewHolder(row);
        }

        @Override
        public void onBindViewHolder(PopUpViewHolder holder, int position) {
            Bookmark bookmark = mItems.get(position);

            holder.title.setText(bookmark.title_text);

            // The popup row's cover shows the bookmark's own page of its issue.
            prepareCover(mBookmarkManager.getIssue(bookmark), bookmark.page_number, holder.cover);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Bookmark getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Removes the entry and signals that single removal so the list can animate it.
         */
        public void removeItem(int position) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * ButterKnife binds the four views by id when the holder is built, so the bookmark_row layout
     * must contain all four ids.
     */
    static class ViewHolder {
        @InjectView(R.id.card_1)
        ImageView cover_1;
        @InjectView(R.id.card_2)
        ImageView cover_2;
        @InjectView(R.id.card_3)
        ImageView cover_3;
        @InjectView(R.id.row_title)
        TextView title;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Holder for popup rows; popup_bookmark_row must contain both bound ids.
     */
    static class PopUpViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.bookmark_cover)
        ImageView cover;
        @InjectView(R.id.row_title)
        TextView title;

        public PopUpViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    // Pass in a list of Imageviews for which the bookmarks will load for. If theres is no bookmark for some imageview, hide that image view
    private void prepareCover(BookmarkStack stack, List<ImageView> coverImages) {
        // Slot i shows bookmark i. A stack with fewer than three bookmarks passes null for the
        // missing ones. For example, a plain stack has one bookmark, so slots 1 and 2 query
        // getIssue with null. Whenever no issue results, the slot is made INVISIBLE.
        if (stack != null && stack.bookmarks != null) {
            List<Bookmark> bookmarks = stack.bookmarks;
            int count = 3;
            for (int i = 0; i < count; i++) {
                // The condition size - 1 < i means i is past the last bookmark.
                Bookmark bookmark = bookmarks.size() - 1 < i ? null : bookmarks.get(i);
                Issue issue = mBookmarkManager.getIssue(bookmark);
                if (issue != null) {
                    // Without credentials the slot's visibility and image are left unchanged.
                    if (mCredentials != null) {
                        ImageSpec spec = new ImageSpec(new PageSpec(bookmark.page_number, issue), ImageSpec.SIZE_THUMB, 0, 1, "");
                        String url;
                        if (mLocalStore != null && mContentManager.isKeyAvailableLocally(spec, this)) {
                            url = "localstore:" + mLocalStore.fullPathForFilename(mLocalStore.filenameForKey(spec));
                        } else {
                            url = spec.getURLForSite(mCredentials, mConnectionManager);
                        }
                        coverImages.get(i).setVisibility(View.VISIBLE);
                        getPicassoInstance().load(url).into(coverImages.get(i));
                    }
                } else {
                    coverImages.get(i).setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // With no stack, all three slots get the placeholder cover.
            int count = 3;
            for (int i = 0; i < count; i++) {
                getPicassoInstance().load(R.drawable.cover).into(coverImages.get(i));
            }
        }
    }

    /**
     * Turns single taps on RecyclerView children into item clicks. onInterceptTouchEvent always
     * returns false, so scrolling and the swipe-to-dismiss listener still receive every event.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // A touch between rows finds no child and is ignored.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }
}
