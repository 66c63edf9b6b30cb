package com.bribevan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.adapter.MainPageFunAdapter;
import com.bribevan.entity.Function;

import java.util.ArrayList;

/**
 * The app's pop-up menus. It holds a PopupWindow rather than extending it, so callers that pass
 * a generic findViewById result to showAtLocation are not ambiguous between its View and IBinder
 * overloads.
 *
 * Two kinds exist: the catalogue popup of the main board (a title and a grid of sub-functions;
 * the listener gets the grid position, which indexes the same list), and the bottom menus of
 * attachments and answers, whose buttons report to the caller's OnClickListener under their own
 * ids.
 */
public class SelectPicPopupWindow {

    private PopupWindow mPopupWindow;

    /**
     * The catalogue popup: the title and a three-column grid of the sub-functions, in order.
     * Tiles take two thirds of a board button.
     */
    public SelectPicPopupWindow(Context context, final AdapterView.OnItemClickListener itemsOnClick,
                                ArrayList<Function> functions, Handler handler, String title,
                                int btnSize, int size) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_pic_popup_grid, null);
        TextView titleView = (TextView) view.findViewById(R.id.popup_title);
        titleView.setText(title);
        int tileSize = btnSize * 2 / 3;
        GridView grid = (GridView) view.findViewById(R.id.popup_grid);
        grid.setColumnWidth(tileSize);
        grid.setAdapter(new MainPageFunAdapter(context, functions, handler, tileSize));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                itemsOnClick.onItemClick(parent, v, position, id);
            }
        });
        init(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The answer menu: copy (btn_take_photo) and delete (btn_pick_photo).
     */
    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_pic_popup_answer, null);
        wireButtons(view, itemsOnClick, R.id.btn_take_photo, R.id.btn_pick_photo);
        init(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The task attachment menu: open, save, send by mail and upload to the cloud, plus share
     * when the file is an image.
     */
    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick, boolean isImage) {
        this(context, itemsOnClick, isImage, false);
    }

    /**
     * The attachment menu: open, save and send, share when the file is an image, and upload to
     * the cloud unless noUpload is set (a file already in the cloud).
     */
    public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick, boolean isImage,
                                boolean noUpload) {
        View view = LayoutInflater.from(context).inflate(R.layout.select_pic_popup_menu, null);
        wireButtons(view, itemsOnClick, R.id.btn_take_photo, R.id.btn_pick_photo,
                R.id.btn_pick_photo2, R.id.btn_pick_photo3, R.id.btn_pick_photo4);
        view.findViewById(R.id.btn_pick_photo2).setVisibility(isImage ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_pick_photo4).setVisibility(noUpload ? View.GONE : View.VISIBLE);
        init(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void wireButtons(View view, View.OnClickListener itemsOnClick, int... ids) {
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(itemsOnClick);
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void init(View view, int width, int height) {
        mPopupWindow = new PopupWindow(view, width, height, true);
        // A background lets a touch outside the menu or the back key close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    public void setWidth(int width) {
        mPopupWindow.setWidth(width);
    }

    public void setHeight(int height) {
        mPopupWindow.setHeight(height);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
