package uz.via.android.data;

/**
 * Pager of the news list
 */
public abstract class NewsPager extends ResourcePager<News> {
}
