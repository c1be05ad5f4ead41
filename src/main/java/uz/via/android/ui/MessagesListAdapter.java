/*
 * Feeds a chat ListView with a mixed list of date headers and messages, each row drawn with one of
 * five layouts chosen by sender and by text versus image. getItemViewType classifies an item, and
 * getView inflates a layout only when no recycled view is passed in, caches its child views in a
 * ViewHolder tag, then fills them. Images come from a local bitmap when the message has a name and
 * one can be loaded, otherwise from the message URL through Universal Image Loader. Tapping an
 * image opens showImage, which makes the same choice in a full-screen dialog. setItems, addItems
 * and addItem change the item list and refresh the view.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Message;
import uz.via.android.data.SectionItem;
import uz.via.android.utility.ImageUtils;

public class MessagesListAdapter extends BaseAdapter {

    /**
     * The five types run from 0 to 4 because adapter view types must lie between 0 and
     * getViewTypeCount() minus one.
     */
    private static final int TYPE_MY_MSG = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_VIA_MSG = 2;
    private static final int TYPE_MY_IMAGE = 3;
    private static final int TYPE_VIA_IMAGE = 4;

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * setItems can replace this list, and addItems and addItem append to whichever list is
     * current, so it has to be mutable.
     */
    private List<Item> items;
    /**
     * Built once in the constructor and shared by every row and by showImage.
     */
    private final DisplayImageOptions options;

    /**
     * Stores the given list itself; later changes to it by the caller show up after the next
     * refresh.
     */
    public void setItems(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends every message and then refreshes once, rather than once per message.
     */
    public void addItems(LinkedList<Message> items) {
        for (Message item : items) {
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    public void addItem(Message item) {
        this.items.add(item);
        notifyDataSetChanged();
    }

    public MessagesListAdapter(Activity activity, List<Item> items) {
        inflater = activity.getLayoutInflater();
        this.activity = activity;
        this.items = items;
        // An empty URI or a failed load shows no_image, downloads are cached on disk and decoding
        // subsamples by powers of two.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a Message becomes a date row, and getView then casts it to
        // SectionItem.
        Item item = (Item) getItem(position);

        if (item instanceof Message) {
            Message messageItem = ((Message) item);
            // type 1 is a text message, anything else an image
            if (messageItem.getType() == 1) {
                return messageItem.isSelf() ? TYPE_MY_MSG : TYPE_VIA_MSG;
            } else {
                return messageItem.isSelf() ? TYPE_MY_IMAGE : TYPE_VIA_IMAGE;
            }

        } else {
            return TYPE_DATE;
        }

    }

    @Override
    public int getViewTypeCount() {
        // Must match the five type constants; ListView keeps recycled views per type, so a smaller
        // count would break recycling.
        return 5;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int rowType = getItemViewType(position);

        // ListView only passes back a recycled view of the same type, so its holder fields fit the
        // layout of rowType.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_MY_MSG:
                    // Inflated without a parent, so the list supplies the row's layout params.
                    convertView = inflater.inflate(R.layout.list_item_message_right, null);
                    holder.lblFrom = (TextView) convertView.findViewById(R.id.lblMsgFrom);
                    holder.txtMsg = (TextView) convertView.findViewById(R.id.txtMsg);
                    holder.statusImageView = (ImageView) convertView.findViewById(R.id.user_reply_status);
                    break;
                case TYPE_DATE:
                    convertView = inflater.inflate(R.layout.date_listview_row, null);
                    holder.txtMsg = (TextView) convertView.findViewById(R.id.title);
                    break;
                case TYPE_VIA_MSG:
                    convertView = inflater.inflate(R.layout.list_item_message_left, null);
                    holder.lblFrom = (TextView) convertView.findViewById(R.id.lblMsgFrom);
                    holder.txtMsg = (TextView) convertView.findViewById(R.id.txtMsg);
                    break;
                case TYPE_MY_IMAGE:
                    convertView = inflater.inflate(R.layout.list_item_image_message_right, null);
                    holder.lblFrom = (TextView) convertView.findViewById(R.id.lblMsgFrom);
                    holder.statusImageView = (ImageView) convertView.findViewById(R.id.user_reply_status);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    break;
                case TYPE_VIA_IMAGE:
                    convertView = inflater.inflate(R.layout.list_item_image_message_left, null);
                    holder.lblFrom = (TextView) convertView.findViewById(R.id.lblMsgFrom);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    break;
            }

            // The holder rides on the view, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs for both new and recycled rows, so every field a row shows must be set
        // again here.
        Item item = (Item) getItem(position);
        switch (rowType) {
            case TYPE_MY_MSG: {
                final Message msg = (Message) item;
                holder.lblFrom.setText("You");
                holder.txtMsg.setText(msg.getMessage());

                // A false status shows a single tick, a true status a double tick.
                if (!msg.isStatus()) {
                    holder.statusImageView.setImageResource(R.drawable.ic_single_tick);
                } else {
                    holder.statusImageView.setImageResource(R.drawable.ic_double_tick);
                }

                break;
            }
            case TYPE_DATE: {
                SectionItem section = (SectionItem) item;
                holder.txtMsg.setText(section.getName());
                break;
            }
            case TYPE_VIA_MSG: {
                Message msg = (Message) item;
                holder.lblFrom.setText("Via");
                holder.txtMsg.setText(msg.getMessage());
                break;
            }
            case TYPE_MY_IMAGE: {
                final Message imgMsg = (Message) item;
                holder.lblFrom.setText("You");

                if (!imgMsg.isStatus()) {
                    holder.statusImageView.setImageResource(R.drawable.ic_single_tick);
                } else {
                    holder.statusImageView.setImageResource(R.drawable.ic_double_tick);
                }

                // A non-empty name means a local copy may exist; the URL is used when there is no
                // name or no bitmap comes back.
                if (!TextUtils.isEmpty(imgMsg.getName())) {
                    Bitmap bitmap = ImageUtils.getBitmap(imgMsg.getName(), 2);

                    if (bitmap != null) {
                        // A load still running for this recycled row would later replace the bitmap.
                        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                        holder.imageView.setImageBitmap(bitmap);
                    } else {
                        ImageLoader.getInstance().displayImage(imgMsg.getUrl(), holder.imageView, options);
                    }
                } else {
                    ImageLoader.getInstance().displayImage(imgMsg.getUrl(), holder.imageView, options);
                }

                // The listener is rebound on every bind, so a recycled row opens the message now
                // shown in it.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImage(imgMsg);
                    }
                });
                break;
            }
            case TYPE_VIA_IMAGE: {
                final Message msg = (Message) item;
                holder.lblFrom.setText("Via");
                // Images from the other side are always loaded from their URL.
                ImageLoader.getInstance().displayImage(msg.getUrl(), holder.imageView, options);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImage(msg);
                    }
                });
                break;
            }
        }

        return convertView;
    }

    /**
     * Opens a full-screen black dialog showing the message's image, with a close button.
     */
    public void showImage(Message msg) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before any content is added to the window, which happens
        // only at addContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // Inflated without a parent; its full-size layout params are given in addContentView.
        View view = activity.getLayoutInflater().inflate(R.layout.image_view, null);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        // Same local-or-URL choice as in the rows; this ImageView is new, so no earlier load needs
        // cancelling.
        if (!TextUtils.isEmpty(msg.getName())) {
            Bitmap bitmap = ImageUtils.getBitmap(msg.getName(), 2);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                ImageLoader.getInstance().displayImage(msg.getUrl(), imageView, options);
            }
        } else {
            ImageLoader.getInstance().displayImage(msg.getUrl(), imageView, options);
        }

        dialog.addContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Fields a layout lacks stay null: date rows have no lblFrom, only your own messages get
     * statusImageView, and only image rows get imageView.
     */
    public static class ViewHolder {
        public TextView lblFrom;
        public TextView txtMsg;
        public ImageView statusImageView;
        public ImageView imageView;
    }
}
