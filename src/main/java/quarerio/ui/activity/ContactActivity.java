/*
 * Fills a plain one-line list with contact names and keeps a parallel list of the Contact objects,
 * so a tapped row index leads back to its contact. The list is empty until the remote contact sync
 * answers. On success both lists are rebuilt from the same result in the same order. A tap packs
 * the contact's id, avatar URL and name into extras for ContactInfoActivity.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import quarerio.entities.ContactEntity;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.service.Back;

/**
 * The user's contacts as the server has them; tapping one opens its ContactInfoActivity.
 */
public class ContactActivity extends Activity {

    private Context context;
    /**
     * Replaced wholesale by each sync result. Row positions index into it, so it must stay in the
     * same order as the adapter's names.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Holds only display names; the matching Contact sits at the same index in contacts.
     */
    private ArrayAdapter<String> adapter;
    private TextView noconversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conversation list layout is reused, with its empty-state text changed to the
        // contacts wording.
        setContentView(R.layout.fragment_conversation_list);
        context = this;
        initActionBar();
        ListView lv_contact = (ListView) findViewById(R.id.lv_conversation);
        noconversation = (TextView) findViewById(R.id.noconversation);
        noconversation.setText(R.string.contact_none);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv_contact.setAdapter(adapter);
        lv_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is valid only because the adapter rows were added from contacts in the
                // same order, one per contact.
                ContactEntity entity = contacts.get(position).getEntity();
                Intent intent = new Intent(context, ContactInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("otheruserid", entity.getUserId());
                bundle.putString("avatarUrl", entity.getAvatarUrl());
                bundle.putString("username", entity.getName());
                // A fixed flag of 1 is sent on every tap from this list.
                bundle.putInt("flag", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Fetched from the server each time the activity is created. Nothing is shown before it
        // answers, and a failure leaves the list as it was, with only a toast.
        Users.getInstance().getCurrentUser().getContacts().getRemote().sync(new Back.Result<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> result) {
                // The reply can come after the user has closed the screen, so its views are left
                // alone.
                if (isFinishing()) {
                    return;
                }
                contacts = result;
                // Clearing before adding keeps a second sync from duplicating names.
                adapter.clear();
                for (Contact contact : result) {
                    adapter.add(contact.getEntity().getName());
                }
                // Example: an empty result shows the "no contacts" text and hides nothing else;
                // three contacts hide it.
                noconversation.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }

    private void initActionBar() {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(R.string.contact_title);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
