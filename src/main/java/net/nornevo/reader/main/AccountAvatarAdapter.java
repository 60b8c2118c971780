/*
 * Shows the saved accounts as a row of avatars in a RecyclerView and turns taps on them into local
 * broadcasts. A tap sends the chosen UserInfo, a long tap asks for delete mode, and the delete
 * icon removes that account from the database and then sends the same delete-mode action. The
 * delete-mode flag only decides whether each row's delete icon is shown when the row is bound.
 * Other components react to these broadcasts; the adapter changes neither its list nor its mode on
 * its own.
 */
package net.nornevo.reader.main;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.util.UriUtil;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.UserDao;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;

public class AccountAvatarAdapter extends RecyclerView.Adapter<AccountAvatarAdapter.AccountAvatarViewHolder> {

    private Context context;
    private List<UserInfo> users;
    /**
     * Read on each bind. setDeleteMode does not rebind, so visible rows keep their old icon state
     * until they are bound again, for example after setUsers.
     */
    private boolean deleteMode;
    /**
     * Holds the holder most recently created by onCreateViewHolder, not the one most recently
     * bound. It is null until the first holder is created.
     */
    private AccountAvatarViewHolder lastHolder;

    public AccountAvatarAdapter(Context context) {
        this.context = context;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    /**
     * Stores the list reference and rebinds every row. A null list gives zero rows through
     * getItemCount.
     */
    public void setUsers(List<UserInfo> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public AccountAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_avater, parent, false);
        lastHolder = new AccountAvatarViewHolder(view);
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(AccountAvatarViewHolder holder, int position) {
        ComicSimpleDraweeView avatar = holder.getAvatarView();
        ImageView delBtn = holder.getDeleteIcon();
        // The position indexes users directly, so the list must still hold at least as many
        // entries as the last count reported by getItemCount.
        final UserInfo user = users.get(position);
        // show the delete icon only in delete mode.
        if (deleteMode) {
            delBtn.setVisibility(View.VISIBLE);
        } else {
            delBtn.setVisibility(View.GONE);
        }
        // set avatar.
        avatar.setImageURI(UriUtil.parseUriOrNull(user.avatar));
        // Obtained once per bind and captured by all three listeners below.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ComicKongApp.getInstance());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Receivers get the tapped account under the "user" extra. UserInfo must therefore
                // be a type that putExtra accepts.
                final Intent intent = new Intent("net.nornevo.reader.ACTION_CHG_LOGIN_USER");
                intent.putExtra("user", user);
                broadcastManager.sendBroadcast(intent);
            }
        });
        // long click requests delete mode.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The adapter does not set deleteMode here; a receiver of this action has to call
                // setDeleteMode and trigger a rebind.
                final Intent intent = new Intent("net.nornevo.reader.ACTION_MULTI_USER_LONGCLICK");
                intent.putExtra("isDel", true);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        });
        // remove account from database.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the account from storage only, passing its id as a decimal string. The
                // users list is untouched, so the row stays until setUsers is called with fresh
                // data.
                UserDao.deleteUser(ComicKongApp.getInstance(), String.valueOf(user.id));
                // Reuses the long-click action with isDel true, so listeners cannot tell a
                // deletion apart from a long press.
                final Intent intent = new Intent("net.nornevo.reader.ACTION_MULTI_USER_LONGCLICK");
                intent.putExtra("isDel", true);
                broadcastManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    public AccountAvatarViewHolder getLastHolder() {
        return lastHolder;
    }

    /**
     * Looks up the avatar and delete views once per inflated item, so binding does not search the
     * view tree again.
     */
    public class AccountAvatarViewHolder extends RecyclerView.ViewHolder {
        private final ComicSimpleDraweeView avatarView;
        private final ImageView deleteIcon;

        public AccountAvatarViewHolder(View itemView) {
            super(itemView);
            avatarView = (ComicSimpleDraweeView) itemView.findViewById(R.id.img_avater);
            deleteIcon = (ImageView) itemView.findViewById(R.id.account_avater_del);
        }

        public ComicSimpleDraweeView getAvatarView() {
            return avatarView;
        }

        public ImageView getDeleteIcon() {
            return deleteIcon;
        }
    }
}
