/*
 * Stand-in for com.android.support:preference-v7's PreferenceViewHolder, which no registry serves.
 * Only findViewById, over the view that a preference has bound.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * No view cache here, unlike the support library's holder.
     */
    public View findViewById(int id) {
        return(itemView.findViewById(id));
    }
}
