/*
 * Forwards each list item tap to ProjectAdapter.setSelectedPosition, so the tapped project becomes
 * the highlighted and selected one.
 */
package rpl.torlezo.coreui;

import android.view.View;
import android.widget.AdapterView;

public class SelectionClickListener implements AdapterView.OnItemClickListener
{
	private ProjectAdapter adapter;
	
	public SelectionClickListener(ProjectAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		adapter.setSelectedPosition(position);
	}
}
