package com.tordalio.sa.eclipse;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 *This class represents a preference page that is contributed to the
 * SQL Assistant plug-in preferences top level page, using the extension point.
 * */
public class PrefPage extends PreferencePage
    implements IWorkbenchPreferencePage, SelectionListener
{
  private boolean isLoad;//current plug-in attach state
  private String curFilter;//Editor file name filter previous state
  private String saDLL;//previous SqlAssist.dll path

  private Button chbLoad;//SQL Assistant window is attached
  private Label lbPath;//SqlAssist.dll path label
  private Text edPath;//SqlAssist.dll path
  private Label lbFilter;//Editor file name filter label
  private Text edFilter;//Editor file name filter
  private Button btnOptions;//SQL Assistant options button
  private Button chbDebug;  //Trace activity for troubleshooting

  @Override
  public void init(IWorkbench workbench)
  {//Required by interface IWorkbenchPreferencePage
  }

  /**Creates the controls of the preference dialog*/
  @Override
  protected Control createContents(Composite parent)
  {
    // Only OK and Cancel remain, so stored values change only through performOk.
    noDefaultAndApplyButton();

    // Create a composite control in grid layout
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    // Labels sit left of their text fields; checkboxes and the Options button span both columns.
    layout.numColumns = 2;
    composite.setLayout(layout);
    GridData data = new GridData();
    data.verticalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessVerticalSpace = true;
    composite.setLayoutData(data);

    // Edit file name filter label
    lbFilter = new Label(composite, SWT.LEFT);
    lbFilter.setText("File name filter (regular expression):");
    data = new GridData();
    lbFilter.setLayoutData(data);

    // Edit file name filter
    edFilter = new Text(composite, SWT.SINGLE | SWT.BORDER);
    data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    data.verticalAlignment = GridData.CENTER;
    edFilter.setLayoutData(data);

    // Auto load at startup check button
    chbLoad = new Button(composite, SWT.CHECK | SWT.LEFT);
    chbLoad.setText("Attach SQL Assistant on startup");
    chbLoad.addSelectionListener(this);
    data = new GridData();
    data.horizontalSpan = 2;
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.END;
    data.verticalIndent = 20;
    chbLoad.setLayoutData(data);

    // SqlAssist.dll path label
    lbPath = new Label(composite, SWT.LEFT);
    lbPath.setText("SqlAssist.dll path:");
    data = new GridData();
    lbPath.setLayoutData(data);

    // SqlAssist.dll path edit field
    edPath = new Text(composite, SWT.SINGLE | SWT.BORDER);
    data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    data.verticalAlignment = GridData.CENTER;
    edPath.setLayoutData(data);

    // Options... button
    btnOptions = new Button(composite, SWT.PUSH);
    btnOptions.setText(" SQL Assistant Options... ");
    btnOptions.addSelectionListener(this);
    data = new GridData();
    data.horizontalSpan = 2;
    data.horizontalAlignment = GridData.END;
    btnOptions.setLayoutData(data);

    // Trace activity for troubleshooting check button
    chbDebug = new Button(composite, SWT.CHECK | SWT.LEFT);
    chbDebug.setText("Trace SQL Assistant activity (for troubleshooting only)");
    chbDebug.addSelectionListener(this);
    data = new GridData();
    data.horizontalSpan = 2;
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.END;
    data.verticalIndent = 20;
    chbDebug.setLayoutData(data);

    // Must run after every control is created, since it writes a value into each of them.
    initializeValues();
    return composite;
  }

  /* Initialize interface values from preference store*/
  private void initializeValues()
  {//get plug-in preference store
    IPreferenceStore store = getPreferenceStore();

    // Editor file name filter
    curFilter = store.getString(IConst.PREF_FILTER);
    // curFilter keeps the value shown at open so performOk can tell whether the filter was edited.
    edFilter.setText(curFilter);

    // Initialize auto load at startup check button
    isLoad = store.getBoolean(IConst.PREF_SA_ATTACH);
    chbLoad.setSelection(isLoad);
    lbPath.setEnabled(isLoad);
    edPath.setEnabled(isLoad);

   //get plug-in preference value of SqlAssist.dll path
    try
    {//get from preferences or registry
      // A stored path that names no existing file is replaced by the registry location for display
      // only; the store keeps the old value until OK overwrites it.
      saDLL = store.getString(IConst.PREF_SA_DLL);
      // If the stored file does not exist
      if (!new File(saDLL).exists()) {
        saDLL = Registry.getSqlAssistDllPath();
      }
    }
    catch(Exception ex)
    {//if error use default
      // getSqlAssistDllPath wraps any registry failure in a RuntimeException; the field then shows
      // DEFAULT_LOCATION.
      saDLL = Registry.DEFAULT_LOCATION;
    }//Show in edit field
    edPath.setText(saDLL);

    // SQL Assistant Options... button
    btnOptions.setEnabled(isLoad);

    //Trace activity for troubleshooting.
    ShellCtrl.DEBUG = store.getBoolean(IConst.PREF_DEBUG);
    // The shared ShellCtrl.DEBUG flag takes the stored value as soon as the page opens, not only
    // on OK.
    chbDebug.setSelection(ShellCtrl.DEBUG);
  }

  /**Stores the preference values when the OK button is pressed.*/

  @Override
  public boolean performOk()
  { // get plug-in preference store
    IPreferenceStore store = getPreferenceStore();

    //store the Editor file name filter
    String filter = edFilter.getText();
    store.setValue(IConst.PREF_FILTER, filter);

    // store auto load at startup
    store.setValue(IConst.PREF_SA_ATTACH, chbLoad.getSelection());

    // store SqlAssist.dll path
    store.setValue(IConst.PREF_SA_DLL, edPath.getText());

    //store the Trace activity for troubleshooting.
    ShellCtrl.DEBUG = chbDebug.getSelection();
    store.setValue(IConst.PREF_DEBUG, ShellCtrl.DEBUG);

    // Store preference settings
    Plugin.inst.savePluginPreferences();

    //re-apply the Editor part listener with updated filter
    if (!filter.equals(curFilter)) {
      // The filter is reapplied only when the text differs from the value loaded at open; the
      // comparison is case-sensitive.
      ShellCtrl.setFilter(filter);
    }

    // if auto load at startup has been changed the apply new state
    if (chbLoad.getSelection()) {
      // Attaches again when attach was just switched on or the path changed; the path compare
      // ignores case. Switching attach off only stores false here.
      if(!isLoad || !saDLL.equalsIgnoreCase(edPath.getText()))
      { //attach if auto load at startup is requied
        ShellCtrl.attachSA();
      }
    }

    // Returning true lets the dialog close.
    return true;
  }

  @Override
  protected IPreferenceStore doGetPreferenceStore()
  {
    return Plugin.inst.getPreferenceStore();
  }

  @Override
  public void widgetSelected(SelectionEvent e)
  {
    // The debug checkbox also reports here but needs no action; its state is read in performOk.
    if (e.widget == chbLoad) {
      boolean b = chbLoad.getSelection();
      lbPath.setEnabled(b);
      edPath.setEnabled(b);
      btnOptions.setEnabled(b);
    } else if (e.widget == btnOptions) {
      // Passes the path as typed, even before OK has stored it.
      ShellCtrl.showSAOptions(edPath.getText());
    }

  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e)
  {
  }

}
