/*
 * Mutable holder of one contact's fields for the contact list; it has no logic, so whatever code
 * fills it decides which fields are set.
 */
package cn.belratec.voip;

/** One contact of the contact list, with its pinyin forms for search and sorting. */
public class ContactItem {
	public long contactId;
	public String name;
	public String number;
	public String numberArray;
	public String lookupKey;
	public boolean isPrimary;
	public String namePinyin;
	public String namePinyinInitial;
	public String sortKey;
	public String alpha;
	public String photoThumbnailURI;
	public String photoURI;
}
