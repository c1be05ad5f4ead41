package uz.via.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uz.via.android.R;
import uz.via.android.data.News;

/**
 * News rows: title and date.
 */
public class NewsListAdapter extends BaseListAdapter<News> {

    private LayoutInflater inflater;

    public NewsListAdapter(Activity activity, List<News> items) {
        inflater = activity.getLayoutInflater();
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_listview_row, null);
        }
        News news = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(news.getTitle());
        ((TextView) convertView.findViewById(R.id.date)).setText(news.getDate());
        return convertView;
    }
}
