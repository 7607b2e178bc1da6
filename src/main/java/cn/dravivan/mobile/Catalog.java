/*
 * Serializable data bean for one catalog row, with text fields, an image URL and optional nested
 * catalogs, so a whole tree of catalogs can travel as one object. CatalogAdapter reads the title,
 * last item title, last item time and image URL to fill each row. The bean has no logic of its
 * own: every getter returns the stored reference and every setter replaces it.
 */
package cn.dravivan.mobile;

import java.io.Serializable;
import java.util.List;

/**
 * 类目框
 * 
 */
public class Catalog implements Serializable {

	private String catalogid;
	private String catalogtitle;
	private String cataloglink;
	/**
	 * Plain text shown under the title; it is never parsed as a date here.
	 */
	private String lastitemtitle;
	private String lastitemtime;
	/**
	 * Also serves as the tag and load key that CatalogAdapter uses to match async image results to
	 * their row.
	 */
	private String imgurl;
	private String imgupdatetime;
	/**
	 * List of several items, held apart from the single newItem string below; neither is derived
	 * from the other.
	 */
	private List<String> newItems;
	/**
	 * Self-referencing list, so one Catalog can carry child catalogs, for example a root holding
	 * the rows a CatalogAdapter displays.
	 */
	private List<Catalog> catalogs;
	private String newItem;
	private String mainTitle;
	private String alert;
	private String alertMsg;
	/**
	 * Kept as text; nothing in this class converts it to a number.
	 */
	private String refreshInterval;
	private String newFun;

	public String getCatalogid() {
		return catalogid;
	}

	public void setCatalogid(String catalogid) {
		this.catalogid = catalogid;
	}

	public String getCatalogtitle() {
		return catalogtitle;
	}

	public void setCatalogtitle(String catalogtitle) {
		this.catalogtitle = catalogtitle;
	}

	public String getCataloglink() {
		return cataloglink;
	}

	public void setCataloglink(String cataloglink) {
		this.cataloglink = cataloglink;
	}

	public String getLastitemtitle() {
		return lastitemtitle;
	}

	public void setLastitemtitle(String lastitemtitle) {
		this.lastitemtitle = lastitemtitle;
	}

	public String getLastitemtime() {
		return lastitemtime;
	}

	public void setLastitemtime(String lastitemtime) {
		this.lastitemtime = lastitemtime;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getImgupdatetime() {
		return imgupdatetime;
	}

	public void setImgupdatetime(String imgupdatetime) {
		this.imgupdatetime = imgupdatetime;
	}

	public List<String> getNewItems() {
		return newItems;
	}

	public void setNewItems(List<String> newItems) {
		this.newItems = newItems;
	}

	public String getNewItem() {
		return newItem;
	}

	public void setNewItem(String newItem) {
		this.newItem = newItem;
	}

	public String getMainTitle() {
		return mainTitle;
	}

	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getAlertMsg() {
		return alertMsg;
	}

	public void setAlertMsg(String alertMsg) {
		this.alertMsg = alertMsg;
	}

	public List<Catalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<Catalog> catalogs) {
		this.catalogs = catalogs;
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(String refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public String getNewFun() {
		return newFun;
	}

	public void setNewFun(String newFun) {
		this.newFun = newFun;
	}

}
