package uz.via.android.data;

import java.io.Serializable;

/**
 * A row of any list: section headers, routes, stations, buses, messages...
 */
public interface Item extends Serializable {
}
