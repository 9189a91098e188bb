package com.galmera.assistant.iconPage;

/**
 * Adapter that supplies an icon for each page
 * 
 */
public interface IconPagerAdapter {
    
	/**
	 * Get the icon resource of a page
	 * 
	 * @param index page
	 * @return resId 
	 */
    int getIconResId(int index);
    
    /**
     * Get the page count
     * 
     * @return countQuantity
     */
    int getCount();
}
