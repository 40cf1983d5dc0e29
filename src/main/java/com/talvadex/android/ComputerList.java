/*
 * Shows the computers of one category in a grid. The constructor asks ClientOM for that category's
 * list once and hands it to ArrayAdapter. getView then fills each row's TextView with three
 * things: an icon chosen by software edition and online state, bold text for online machines, and
 * the alias or name, with the IPv4 address added when online.
 */
package com.talvadex.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOM.OMComputerInfo;

import java.util.UUID;

// Class for storing computer list.
public class ComputerList extends ArrayAdapter<OMComputerInfo>
{
	public ComputerList(Context context, UUID guidCategoryId)
	{		
		// The list comes from ClientOM only here, at construction; getView reads items through
		// getItem.
		super(context, R.layout.computer, ClientOM.GetComputersByCategory(guidCategoryId));
	}
	
	@Override
	// Show computer information in a grid.
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		// A recycled row from the grid is reused; a new one is inflated only when convertView is
		// null.
		if (rowView == null)
		{			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			rowView = inflater.inflate(R.layout.computer, null);
		}
		
		TextView txtComputer = (TextView)rowView.findViewById(R.id.txtComputer);
		
		// Set the icon image.
		OMComputerInfo info = this.getItem(position);	
		int nImg;
		// Each known edition code picks an icon pair: the plain drawable when online, the one
		// ending in 1 when offline. Any other code gets the generic computer icons.
		if (info.strSoftwareEdition.compareTo("WIN") == 0)
		{
			if (info.fOnline)
				nImg = R.drawable.pcwin;		
			else
				nImg = R.drawable.pcwin1;				
		}
		else if (info.strSoftwareEdition.compareTo("MAC") == 0)
		{
			if (info.fOnline)
				nImg = R.drawable.pcmac;
			else
				nImg = R.drawable.pcmac1;
		}
		else if (info.strSoftwareEdition.compareTo("LIN") == 0)
		{
			if (info.fOnline)
				nImg = R.drawable.pclin;
			else
				nImg = R.drawable.pclin1;
		}
		else if (info.strSoftwareEdition.compareTo("FBS") == 0)
		{
			if (info.fOnline)
				nImg = R.drawable.pcfbs;
			else
				nImg = R.drawable.pcfbs1;
		}
		else if (info.strSoftwareEdition.compareTo("AND") == 0)
		{
			if (info.fOnline)
				nImg = R.drawable.pcand;
			else
				nImg = R.drawable.pcand1;
		}		
		else
		{
			if (info.fOnline)
				nImg = R.drawable.computer;
			else
				nImg = R.drawable.computer1;
		}
		
		if (info.fOnline)		
			txtComputer.setTypeface(Typeface.DEFAULT_BOLD);
		else
			txtComputer.setTypeface(Typeface.DEFAULT);
		
		txtComputer.setCompoundDrawablesWithIntrinsicBounds(nImg, 0, 0, 0);
		txtComputer.setCompoundDrawablePadding(5);
		
		// Show the computer alias if it exists. Otherwise use by computer name.
		String strComputerName = info.strComputerAlias;
		if (strComputerName.length() == 0)
			strComputerName = info.strComputerName;
		if (info.fOnline)
			strComputerName = String.format("%s (%s)", strComputerName, info.strIPv4);
		txtComputer.setText(strComputerName);
		
		return txtComputer;
	}
}
