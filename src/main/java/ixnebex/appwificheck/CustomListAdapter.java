package ixnebex.appwificheck;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of app labels, each with its icon (null where no installed app matched). The adapter works
 * on the lists it is given, so filterList changes them.
 */
public class CustomListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<Drawable> icons;

    public CustomListAdapter(Activity context, ArrayList<String> labels, ArrayList<Drawable> icons) {
        super(context, R.layout.list_row, labels);
        this.context = context;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.label)).setText(getItem(position));
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icons.get(position));
        return view;
    }

    /**
     * Keeps the labels of allLabels that contain text, ignoring case, each with its icon from
     * allIcons. An empty text keeps them all.
     */
    public void filterList(String text, ArrayList<String> allLabels, ArrayList<Drawable> allIcons) {
        setNotifyOnChange(false);
        clear();
        icons.clear();
        for (int i = 0; i < allLabels.size(); i++) {
            if (allLabels.get(i).toLowerCase().contains(text.toLowerCase())) {
                add(allLabels.get(i));
                icons.add(allIcons.get(i));
            }
        }
        notifyDataSetChanged();
    }
}
