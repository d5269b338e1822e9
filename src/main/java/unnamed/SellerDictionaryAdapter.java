/*
 * Lists the sellers returned by Seller.getSellers() for the seller dictionary screen, one row per
 * seller showing its label and alias.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brarorex.app.R;
import com.brarorex.app.SellerDictionaryActivity;
import com.brarorex.math.Seller;

public final class SellerDictionaryAdapter extends ArrayAdapter<Seller>
{
	final SellerDictionaryActivity activity;

	public SellerDictionaryAdapter(SellerDictionaryActivity activity)
	{
		// Resource 0 is passed because getView inflates sellerentry_layout itself, so
		// ArrayAdapter's default row layout is not used.
		super(activity, 0, Seller.getSellers());
		this.activity = activity;
	}

	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		Seller item = getItem(position);

		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sellerentry_layout, null);
		}

		TextView label = (TextView) convertView.findViewById(R.id.seller_name_caption);
		label.setText(getItem(position).label);

		TextView alias = (TextView) convertView.findViewById(R.id.seller_alias_caption);
		// Without an alias, the row shows a "replace with ..." prompt in its place.
		if(getItem(position).alias != null) alias.setText(getItem(position).alias);
		else alias.setText("Заменять на ...");

		return convertView;
	}
}
