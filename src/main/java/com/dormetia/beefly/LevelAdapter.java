/*
 * Supplies a fixed grid of 100 level cells numbered from one. Each cell is styled by comparing its
 * number with the saved progress level and by reading its star count from LevelManager. Cells
 * reuse inflated views through a holder stored in the view tag.
 */
package com.dormetia.beefly;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LevelAdapter extends BaseAdapter {

    private static final int TOTAL_LEVELS = 100;

    private final Context context;
    private final LevelManager levelManager;
    private final int currentLevel;
    private final LayoutInflater inflater;

    public LevelAdapter(Context context, LevelManager levelManager) {
        this.context = context;
        this.levelManager = levelManager;
        // Progress is read once, and getView and isLevelUnlocked compare against this snapshot, so
        // a caller must build a new adapter to show later progress.
        this.currentLevel = levelManager.getCurrentLevel();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return TOTAL_LEVELS;
    }

    @Override
    public Integer getItem(int position) {
        // Positions are zero-based and levels start at one: position 0 is level 1 and position 99
        // is level 100.
        return position + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled cell brings its holder back from the tag, so each branch below sets all three
        // views to overwrite whatever another level left there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_level, parent, false);
            holder = new ViewHolder();
            holder.levelBg = convertView.findViewById(R.id.level_bg);
            holder.tvLevelNumber = convertView.findViewById(R.id.tv_level_number);
            holder.tvLevelStars = convertView.findViewById(R.id.tv_level_stars);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int level = position + 1;
        int stars = levelManager.getStars(level);

        holder.tvLevelNumber.setText(String.valueOf(level));

        // A level above progress is locked and shows no stars. The progress level shows stars only
        // when some are recorded. A level below progress always shows formatStars output, whose
        // default string covers zero stars.
        if (level > currentLevel) {
            // 未解锁
            holder.levelBg.setBackgroundResource(R.drawable.bg_level_item_locked);
            holder.tvLevelNumber.setTextColor(Color.parseColor("#AAAAAA"));
            holder.tvLevelStars.setText("");
        } else if (level == currentLevel) {
            // 当前关卡
            holder.levelBg.setBackgroundResource(R.drawable.bg_level_item_current);
            holder.tvLevelNumber.setTextColor(Color.parseColor("#8B6914"));
            if (stars > 0) {
                holder.tvLevelStars.setText(LevelManager.formatStars(stars));
            } else {
                holder.tvLevelStars.setText("");
            }
        } else {
            // 已通关
            holder.levelBg.setBackgroundResource(R.drawable.bg_level_item_normal);
            holder.tvLevelNumber.setTextColor(Color.parseColor("#FFFFFF"));
            holder.tvLevelStars.setText(LevelManager.formatStars(stars));
        }

        return convertView;
    }

    /**
     * Uses the same test as the locked branch in getView: position 4 is level 5, which is open
     * once progress is 5 or more.
     */
    public boolean isLevelUnlocked(int position) {
        return position + 1 <= currentLevel;
    }

    private static class ViewHolder {
        FrameLayout levelBg;
        TextView tvLevelNumber;
        TextView tvLevelStars;
    }
}
