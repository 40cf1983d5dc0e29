/*
 * Edits one port-forward entry, prefilling fields from the launching intent by request type and
 * returning validated values, a delete, or a cancel. Edit requests prefill description, remote
 * port and entry position; static edits also fill local port and remote IP, while dynamic requests
 * lock those two fields to fixed values. Save checks description, local port, remote IP and remote
 * port in that order, stops at the first failure and shows one error label. The caller matches a
 * result to its entry through the echoed position.
 */
package com.talvadex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.Utility;

public class PortForwardEdit extends Activity {

	/**
	 * Stays -1 for add requests; returned with every save and delete result.
	 */
	private int m_nEntryPosition;
	
	public static final int REQUESTTYPE_ADD_STATIC = 0;
	public static final int REQUESTTYPE_EDIT_STATIC = 1;
	public static final int REQUESTTYPE_ADD_DYNAMIC = 2;
	public static final int REQUESTTYPE_EDIT_DYNAMIC = 3;
	
	//Return value for PortForwardEdit
	public final static int RESULT_DELETE = RESULT_FIRST_USER;
	
	//Property associated with Intents
	public final static String LocalPortProperty = "LocalPort";
	public final static String RemoteIPProperty = "RemoteIP";
	public final static String RemotePortProperty = "RemotePort";
	public final static String DescriptionProperty = "Description";
	public final static String RequestTypeProperty = "RequestType";
	public final static String EntryPositionProperty = "EntryPosition";
	
	public void onCreate(Bundle savedInstanceState) 
	{
		m_nEntryPosition = -1;
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.portforward_edit);
		setTitle(String.format(getString(R.string.activity_editpf), getString(R.string.app_name)));
        
		// A missing request type is treated as adding a static entry, which leaves every field
		// empty.
		int nRequestType = getIntent().getIntExtra(RequestTypeProperty, REQUESTTYPE_ADD_STATIC);
		
		if (REQUESTTYPE_EDIT_STATIC == nRequestType || REQUESTTYPE_EDIT_DYNAMIC == nRequestType)
		{
			String strDescription = getIntent().getStringExtra(DescriptionProperty);
			EditText txtDescription = (EditText)findViewById(R.id.txtDescription);
			txtDescription.setText(strDescription);
			
			// A missing remote port is shown as "0", which the save check rejects until it is
			// changed.
			int nRemotePort = getIntent().getIntExtra(RemotePortProperty, 0);
			EditText txtRemotePort = (EditText)findViewById(R.id.txtRemotePort);			
			txtRemotePort.setText(Integer.toString(nRemotePort));
			
			m_nEntryPosition = getIntent().getIntExtra(EntryPositionProperty, -1);			
		}
		
		if (REQUESTTYPE_EDIT_STATIC == nRequestType)
		{
			int nLocalPort = getIntent().getIntExtra(LocalPortProperty, 0);
			EditText txtLocalPort = (EditText)findViewById(R.id.txtLocalPort);
			txtLocalPort.setText(Integer.toString(nLocalPort));
			
			String strRemoteIP = getIntent().getStringExtra(RemoteIPProperty);
			EditText txtRemoteIP = (EditText)findViewById(R.id.txtRemoteIP);
			txtRemoteIP.setText(strRemoteIP);
		}
		else if (REQUESTTYPE_ADD_DYNAMIC == nRequestType || REQUESTTYPE_EDIT_DYNAMIC == nRequestType)
		{
			// Dynamic entries use the fixed local port and the $NRIPAddress placeholder. Both
			// fields are locked, but they still go through the same save checks.
			EditText txtLocalPort = (EditText)findViewById(R.id.txtLocalPort);
			txtLocalPort.setText(Integer.toString(ClientOM.DYNAMICTCPMAPPING_SERVER_PORT));
			txtLocalPort.setEnabled(false);
			txtLocalPort.setFocusable(false);
			
			EditText txtRemoteIP = (EditText)findViewById(R.id.txtRemoteIP);
			txtRemoteIP.setText(ClientOM.DYNAMICTCPMAPPING_REMOTE_ADDRESS);
			txtRemoteIP.setEnabled(false);
			txtRemoteIP.setFocusable(false);
			
			TextView lbStaticPFRestartWarning = (TextView)findViewById(R.id.lbStaticPFRestartWarning);
			// INVISIBLE hides the warning but keeps its layout space, so the other fields do not
			// shift.
			lbStaticPFRestartWarning.setVisibility(View.INVISIBLE);
		}		
		
		TextView lbPFInputError = (TextView)findViewById(R.id.lbPFInputError);		
		// The error label stays hidden until a save fails validation.
		lbPFInputError.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Public with a single View parameter, the signature a layout onClick handler needs; the view
	 * id picks save, delete or cancel.
	 */
	public void OnButtonClicked(View view)
	{
		switch (view.getId())
		{
			case R.id.btnSavePF:		
				Intent intentResult = new Intent();
				
				boolean fSuccess = true;
				
				EditText txtDescription = (EditText)findViewById(R.id.txtDescription);
				// Trimmed first, so a description of only spaces fails.
				String strDescription = txtDescription.getText().toString().trim();
				if (strDescription.length() > 0)
				{
					intentResult.putExtra(DescriptionProperty, strDescription);
				}
				else
				{
					fSuccess = false;
				}
				
				if (fSuccess)
				{
					EditText txtLocalPort = (EditText)findViewById(R.id.txtLocalPort);
					String strLocalPort = txtLocalPort.getText().toString().trim();
					try
					{
						int nLocalPort = Integer.parseInt(strLocalPort);
						// Accepts 1025 to 65535: "8080" passes while "1024" and "70000" fail, and
						// empty or non-numeric text throws NumberFormatException, which is caught
						// as a failure.
						if (nLocalPort > 1024 && nLocalPort <= 65535)
						{
							intentResult.putExtra(LocalPortProperty, nLocalPort);
						}
						else
						{
							fSuccess = false;
						}
					}				
					catch (NumberFormatException e)
					{
						fSuccess = false;
					}
				}
				
				if (fSuccess)
				{
					EditText txtRemoteIP = (EditText)findViewById(R.id.txtRemoteIP);
					String strRemoteIP = txtRemoteIP.getText().toString().trim();
					//Valid Inputs:
					// $NRIPAddress or IP Address
					if (strRemoteIP.length() > 0 && 
						(strRemoteIP.equals(ClientOM.DYNAMICTCPMAPPING_REMOTE_ADDRESS) || Utility.ValidateIP(strRemoteIP)))
					{
						intentResult.putExtra(RemoteIPProperty, strRemoteIP);
					}
					else
					{
						fSuccess = false;
					}
				}
				
				if (fSuccess)
				{
					EditText txtRemotePort = (EditText)findViewById(R.id.txtRemotePort);
					String strRemotePort = txtRemotePort.getText().toString().trim();
					try
					{
						int nRemotePort = Integer.parseInt(strRemotePort);
						// The remote port must be in 1..65535.
						if (nRemotePort > 0 && nRemotePort <= 65535)
						{
							intentResult.putExtra(RemotePortProperty, nRemotePort);
						}
						else
						{
							fSuccess = false;
						}				
					}
					catch (NumberFormatException e)
					{
						fSuccess = false;
					}
				}
				
				if (fSuccess)
				{	
					// The position lets the caller replace the entry it opened, or add a new one
					// when it is -1.
					intentResult.putExtra(EntryPositionProperty, m_nEntryPosition);
					setResult(RESULT_OK, intentResult);
					finish();
				}
				else
				{
					TextView lbPFInputError = (TextView)findViewById(R.id.lbPFInputError);
					lbPFInputError.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.btnDeletePF:
				Intent intentDeleteResult = new Intent();
				
				// Delete skips validation and returns only the position, which is -1 when the
				// screen was opened to add.
				intentDeleteResult.putExtra(EntryPositionProperty, m_nEntryPosition);
				setResult(RESULT_DELETE, intentDeleteResult);			
				
				finish();
				break;
				
			case R.id.btnCancelPF:
				// Cancel returns no data intent.
				setResult(RESULT_CANCELED, null);
				finish();
				break;
		}
	}	
}
