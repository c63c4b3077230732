/*
 * Shows one page of the level-selection pager: a grid of four level cells or, on the last page, a
 * separate layout with no grid. newInstance stores the page number and last-page flag in the
 * arguments, onCreate reads them back, and onCreateView uses them to pick the layout and build the
 * cell labels. Cell clicks reach the hosting activity through the listener captured in onAttach.
 */
package com.dalrelio.puzzleunicorn.levelselection;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.dalrelio.puzzleunicorn.MainActivity;
import com.dalrelio.puzzleunicorn.R;

import java.util.ArrayList;
import java.util.List;

public class GameSelectPagerFragmentGV extends Fragment {

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Cells per page, which is also the step between the first level numbers of consecutive pages.
     */
    static final int ITEMS_PER_PAGE = 4;
    static final String LAST_PAGE = "isLast";

    boolean isLast;
    int pageNumber;
    private View lastLayout;

    private OnGVItemClickListener onGVItemClickListener;

    private LSGridViewAdapter gridViewAdapter;
    private GridView gridView;

    public GameSelectPagerFragmentGV() {}

    /**
     * The only creator that sets the arguments onCreate reads; building the fragment with the bare
     * constructor leaves getArguments null there.
     */
    public static GameSelectPagerFragmentGV newInstance(int page, boolean isLast) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        arguments.putBoolean(LAST_PAGE, isLast);
        GameSelectPagerFragmentGV pageFragment = new GameSelectPagerFragmentGV();
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * The host activity must implement OnGVItemClickListener; otherwise attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.onGVItemClickListener = (OnGVItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onFragmentChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        isLast = getArguments().getBoolean(LAST_PAGE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_select_pager, null);
        gridView = view.findViewById(R.id.LMGridView);

        // Consume move events so the grid itself does not scroll
        GridView.OnTouchListener gvOnTouchListener = new GridView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        };

        lastLayout = view.findViewById(R.id.lastLayout);
        gridView.setOnTouchListener(gvOnTouchListener);

        // Normal pages show the grid and hide the last-page layout; the last page does the reverse
        // and builds no adapter.
        if (!isLast) {
            gridView.setVisibility(View.VISIBLE);
            lastLayout.setVisibility(View.GONE);

            gridViewAdapter = new
                    LSGridViewAdapter(getActivity(), onGVItemClickListener, listNumberGridItems(pageNumber));
            gridView.setAdapter(gridViewAdapter);

            // Each column gets half the pager width, so two fit side by side; a 1080-pixel pager
            // gives 540-pixel columns.
            gridView.setColumnWidth((int) (MainActivity.pagerWidth / 2.0));
            ViewGroup.LayoutParams lp = gridView.getLayoutParams();
            lp.width = (int) MainActivity.pagerWidth;
            gridView.setLayoutParams(lp);
        } else {
            gridView.setVisibility(View.GONE);
            lastLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Builds the page's 1-based level numbers as strings: page 0 gives 1 to 4, page 2 gives 9, 10,
     * 11 and 12.
     */
    private List<String> listNumberGridItems(int page) {
        List<String> list = new ArrayList<>();
        int cellNum;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            cellNum = page * ITEMS_PER_PAGE + i + 1;
            list.add(Integer.toString(cellNum));
        }
        return list;
    }
}
