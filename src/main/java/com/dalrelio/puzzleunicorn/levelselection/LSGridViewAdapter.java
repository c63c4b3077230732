/*
 * Fills a level-selection grid page with one cell per level number string. For each cell it points
 * the database handler from MainActivity at that level, shows stars when the level's table has
 * pieces and none can move, loads the level's image from assets, and reports clicks with the level
 * number.
 */
package com.dalrelio.puzzleunicorn.levelselection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrelio.puzzleunicorn.MainActivity;
import com.dalrelio.puzzleunicorn.R;
import com.dalrelio.puzzleunicorn.utils.Common;

import java.util.List;

public class LSGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<String> levelNumbers;
    private OnGVItemClickListener onGVItemClickListener;

    public LSGridViewAdapter(Context c, OnGVItemClickListener onGVItemClickListener, List<String> levelNumbers) {
        this.context = c;
        this.levelNumbers = levelNumbers;
        this.onGVItemClickListener = onGVItemClickListener;
    }

    @Override
    public int getCount() {
        return levelNumbers.size();
    }

    @Override
    public Object getItem(final int position) {
        return levelNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ImageView imgView;
        ImageView bgView;
        ImageView starsView;

        // A new cell is inflated only when no recycled view is offered; otherwise the old view's
        // children are overwritten.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            v = layoutInflater.inflate(R.layout.grid_element, null);
        }
        imgView = v.findViewById(R.id.gridImageView);
        bgView = v.findViewById(R.id.relLayout);
        starsView = v.findViewById(R.id.starsView);

        // Changes the level on the handler MainActivity returns, so code using it afterwards sees
        // the level of the last cell drawn.
        MainActivity.getDb().setLevel(Integer.valueOf(levelNumbers.get(position)));

        // A level is solved when no piece can move any more
        if ((MainActivity.getDb().getPuzzlePiecesCantMove() == MainActivity.getDb().getPuzzlePiecesCount())
                && MainActivity.getDb().getPuzzlePiecesCount() != 0) {
            // Example: 12 pieces with 12 unable to move shows stars; an empty table gives 0 equals
            // 0, but the nonzero check keeps stars off.
            bgView.setImageDrawable(context.getResources().getDrawable(R.drawable.border_puzzle));
            starsView.setImageDrawable(context.getResources().getDrawable(R.drawable.stars));
        } else {
            bgView.setImageDrawable(context.getResources().getDrawable(R.drawable.border_puzzle));
            starsView.setImageDrawable(null);
        }

        // A placeholder is set first, then the image is requested by asset name, such as 7.jpg for
        // level 7.
        imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.load));
        Common.setPicFromAsset(imgView, levelNumbers.get(position) + ".jpg", null);

        // Attached on every bind, so a recycled cell reports the level of its current position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGVItemClickListener != null) onGVItemClickListener.OnGVItemClick(levelNumbers.get(position));
            }
        });

        return v;
    }
}
