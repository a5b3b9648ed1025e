package ca.garribex.fmstudyguide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TopicListAdapter extends ContextMenuAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<Topic> topics = null;
    private Context context = null;

    public TopicListAdapter(Context context, ArrayList<Topic> topics) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.topics = topics;
    }

    @Override
    public int getCount() {
        return(topics.size());
    }

    @Override
    public Object getItem(int position) {
        return(topics.get(position));
    }

    @Override
    public long getItemId(int position) {
        return(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // If there is no view for this position, inflate the row view so it can be
        // scrolled, tapped, etc
        View resultView = convertView;
        if ((resultView == null) && (inflater != null)) {

            // Inflate the enclosing view for the list
            resultView = inflater.inflate(R.layout.list_element_ninety_nine_topics, parent, false);
            if (resultView != null) {
                attachMenu(new ItemContextMenu(context, resultView), resultView);
            }
        }

        // Determine the content for this row
        if (resultView != null) {
            ItemContextMenu menu = AppUtils.castTo(resultView.getTag(), ItemContextMenu.class);
            if (menu != null) {
                menu.setListener(this);
                menu.hideSlidingView();

                // Update the menu for this row
                Topic topic = ((topics != null) && (topics.size() > position)) ? topics.get(position) : null;
                if (topic != null) {
                    menu.bind(topic);
                }
            }
        }

        return(resultView);
    }

}
