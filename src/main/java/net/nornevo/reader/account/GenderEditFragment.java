/*
 * Shows a list of three gender choices with a check mark on the current one, and sends the tapped
 * choice to the server as the profile's gender field. The starting value comes from the stored
 * user record and falls back to SECRET. The fragment's selectedGender holds the last confirmed
 * value, while the adapter keeps its own copy of what is displayed. A tap moves the check mark at
 * once, and the callbacks either confirm the new value or move the mark back. After a reply that
 * parses, the updated record is saved locally and the page goes back to the user information page,
 * with the new gender in the result intent.
 */
package net.nornevo.reader.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class GenderEditFragment extends SavedFragment {
    /**
     * Field name sent to the modify call; it picks which profile attribute the value replaces.
     */
    private final String genderKey = "gender";

    private ListView     genderList;
    private GenderAdapter genderAdapter;

    /**
     * Last confirmed value: either the loaded starting value or one the server accepted. The
     * failure paths use it to move the adapter's check mark back.
     */
    private String       selectedGender;

    /**
     * User record loaded in onCreateView; while it is null, taps on the list do nothing.
     */
    private UserInfo     userInfo;

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.txt_sex);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.activity_set_sex, container, false);
        // Must run before bindViews, because the adapter is built with selectedGender as its first
        // checked value.
        populateUserInfo();
        bindViews(view);

        return view;
    }

    private void bindViews(View v)
    {
        genderList = (ListView)v.findViewById(R.id.gender_listview);
        genderList.setOnItemClickListener(itemClickListener);

        genderAdapter = new GenderAdapter(mainActivity, buildGenderOptions(), selectedGender);
        genderList.setAdapter(genderAdapter);

    }

    private void populateUserInfo()
    {
        userInfo = AccountHelper.loadUserInfo(mainActivity);
        if (userInfo != null)
        {
            selectedGender = userInfo.gender;
            // An empty or missing stored gender is treated as SECRET, so that row is checked
            // instead of none.
            if (TextUtils.isEmpty(selectedGender) || selectedGender == null)
            {
                selectedGender = "SECRET";
            }
        }
        else
        {
            selectedGender = "SECRET";
        }
    }

    /**
     * Builds the rows in display order. The label is what the row shows; the value is sent to the
     * server and compared against the selected value in getView.
     */
    private List<GenderOption> buildGenderOptions()
    {
        List<GenderOption> options = new ArrayList<GenderOption>();
        options.add(new GenderOption("男", "MALE"));
        options.add(new GenderOption("女", "FEMALE"));
        options.add(new GenderOption("保密", "SECRET"));

        return options;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                final int position,
                long id)
        {
            // position indexes the list from buildGenderOptions, so 0 is MALE, 1 is FEMALE and 2
            // is SECRET.
            final GenderOption option = genderAdapter.getItem(position);
            String token = AccountUtils.getToken();

            // Without a loaded user or a non-empty token, nothing is sent and the check mark does
            // not move.
            if (userInfo != null && !TextUtils.isEmpty(token))
            {
                // The current token is copied onto the record before it is passed as the request
                // credential.
                userInfo.token = token;

                mainActivity.showLoading();
                UserApi.modifyUserInfo(
                    userInfo.id,
                    userInfo.token,
                    genderKey,
                    option.value,
                    new UserApi.ResultCallback()
                    {
                        @Override
                        public void onSuccess(String data)
                        {
                            JSONObject json = null;

                            try
                            {
                                json = new JSONObject(data);
                            }
                            catch (JSONException ex)
                            {
                                ex.printStackTrace();
                                genderAdapter.setSelectedGender(selectedGender);
                                mainActivity.hideLoading();
                                Toast.makeText(mainActivity, R.string.modification_failed, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            UserInfo new_user = UserInfo.fromJson(json);
                            // The avatar path is carried over from the previous record before
                            // saving, so the locally known path is kept.
                            new_user.avatarPath = userInfo.avatarPath;
                            AccountHelper.saveUserInfo(mainActivity, new_user);
                            // The new value is confirmed only once the reply has parsed, so later
                            // rollbacks return to it.
                            selectedGender = option.value;
                            mainActivity.hideLoading();

                            Intent intent = new Intent();
                            // The result carries the gender from the server's record, not
                            // option.value.
                            intent.putExtra("sex", new_user.gender);
                            mainActivity.setResult(Activity.RESULT_OK, intent);
                            mainActivity.openPageSaveBack(PageType.USERINFORMATION.getCode(), null);
                        }
        
                        @Override
                        public void onComplete(UserApi.ApiResponse response)
                        {
                            // Moves the check mark back to the last confirmed value. For example,
                            // tapping FEMALE while MALE is confirmed leaves MALE checked again
                            // once this runs.
                            genderAdapter.setSelectedGender(selectedGender);
                            mainActivity.hideLoading();
                            mainActivity.showMessage(ErrorMessages.describeError(response.error, mainActivity));
                        }
                    });

                // Runs as soon as the request has been issued, before any callback, so the tapped
                // row is checked right away.
                genderAdapter.setSelectedGender(option.value);
            }
        }
    };

    /**
     * Holds a displayed label and the value sent to the server; the constructor overwrites both
     * field initialisers.
     */
    private class GenderOption
    {
        public GenderOption(String label, String value)
        {
            this.label = label;
            this.value = value;
        }

        public String label = "男";
        public String value = "MALE";
    }

    /**
     * Keeps its own selectedGender, apart from the fragment's, so a pending choice can be shown
     * without being confirmed.
     */
    public class GenderAdapter extends ArrayAdapter<GenderOption>
    {
        private Context context;
        private String  selectedGender;

        public GenderAdapter(Context context, List<GenderOption> items, String gender)
        {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, items);
            this.context = context;
            selectedGender = gender;
        }

        public void setSelectedGender(String gender) {
            selectedGender = gender;
            // Redraws the visible rows so the check mark follows the new value.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // New rows store a ViewHolder in their tag; recycled rows read it back instead of
            // looking up their views again.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_edit_sex, parent, false);

                holder = new ViewHolder();
                holder.labelView = (TextView)convertView.findViewById(R.id.tv_editsexitem_key);
                holder.checkView = (ImageView)convertView.findViewById(R.id.tv_editsexitem_value);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            GenderOption option = getItem(position);
            holder.labelView.setText(option.label);
            // Exact, case-sensitive match, so only a row whose value equals the selected value
            // shows the mark.
            if (option.value.equals(selectedGender))
            {
                holder.checkView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.checkView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder
        {
            TextView labelView;
            ImageView checkView;
        }
    }
}
