/*
 * Backs a text field's suggestion list. The filter matches names by case-insensitive prefix
 * against the full list, and publishResults swaps in the list that getCount, getItem and getView
 * read from. Because allLocations keeps the list passed in, each new constraint is matched against
 * every name, not against the previous result.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

// 地域のリストを返す
// 入力された文字列で始まる地域名だけを絞り込んで表示する
class AutoLocationAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * locations is what the adapter shows and is replaced by each result with matches, while
     * allLocations keeps the constructor's list. Both start as the same object that is also given
     * to the superclass.
     */
    private ArrayList<String> locations, allLocations;
    private Filter filter;

    public AutoLocationAdapter(Context context, int resource, ArrayList<String> locations) {
        super(context, resource, locations);
        this.locations = locations;
        this.allLocations = locations;
    }

    /**
     * getCount and getItem read locations rather than the superclass's list, so the dropdown
     * follows the latest filter result.
     */
    public int getCount() {
        return locations.size();
    }

    public String getItem(int position) {
        return locations.get(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        View viewFill = view;

        if(viewFill == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            );
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // passed in.
            viewFill = inflater.inflate(R.layout.each_item, null);
        }

        String location = locations.get(position);
        if(location != null) {
            TextView tv1 = viewFill.findViewById(R.id.spinnerTarget);
            tv1.setText(location);
        }

        return viewFill;
    }

    public Filter getFilter() {
        // One filter is created on first use and reused for later requests.
        if(filter == null) filter = new LocationFilter();
        return filter;
    }

    private class LocationFilter extends Filter {

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if(constraint != null && constraint.length() != 0) {
                ArrayList<String> locationsList = new ArrayList<>();

                for(String location: allLocations) {
                    // Both sides are upper-cased, so "to" matches "Tokyo" and "TOTTORI" but not
                    // "Kyoto".
                    if(location.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        locationsList.add(location);
                    }
                }

                filterResults.values = locationsList;
                filterResults.count = locationsList.size();
            } else {
                // 入力が空なら全件に戻す
                filterResults.values = allLocations; // publishResults sets it on the UI thread
                filterResults.count = allLocations.size();
            }

            return filterResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With zero matches, locations keeps its previous contents and the adapter is only
            // invalidated.
            if (results.count == 0) notifyDataSetInvalidated();
            else {
                locations = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
