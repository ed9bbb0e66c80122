package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.widget.Button;

/**
 * interface for showing title bar on a fragment or an activity that has a title bar
 */
public interface MMISTitleBarHolder {
	/**
	 * sets title bar text
	 * @param textResId
	 */
	public void setBarTitle(int textResId);
	
	/**
	 * shows the title bar
	 */
	public void initTitleBar();
	
	/**
	 * gets title button 1 (generally the button to go to the previous view or the back buttion)
	 * @return Button titleBtn1
	 */
	public Button getTitleButton1();
}
