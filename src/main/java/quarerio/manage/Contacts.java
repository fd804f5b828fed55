/*
 * Reads the current user's contacts from ContactDb, keyed by that user's entity id, and wraps each
 * row in a Contact bound to this object. Remote does the server calls through ClientFactory with
 * the user's token. On success it tags each returned entity with the user's id before writing to
 * ContactDb, then answers the caller. Failures pass the server's code and message straight on and
 * leave ContactDb unchanged.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.db.ContactDb;
import quarerio.entities.ContactEntity;
import quarerio.model.Contact;
import quarerio.service.Back;

/**
 * The user's contacts, people and TV devices (extend type "device"), kept in ContactDb.
 */
public class Contacts implements Serializable {
    /**
     * The id is read from this at every call rather than being copied, so queries follow whatever
     * entity the CurrentUser holds at that moment.
     */
    private final CurrentUser user;
    private Remote remote;

    public Contacts(CurrentUser user) {
        this.user = user;
    }

    /** The contact who is that user; its entity is null when the user is no contact (the screens check). */
    public Contact getContact(String userId) {
        // Always returns a Contact, even when the query finds no row.
        return new Contact(this, ContactDb.queryByUserId(user.getEntity().getId(), userId));
    }

    /** The TV devices among the contacts. */
    public List<Contact> getDevices() {
        List<Contact> devices = new ArrayList<>();
        for (ContactEntity entity : ContactDb.query(user.getEntity().getId())) {
            // Putting the constant first means a contact whose extend type is null is simply
            // skipped instead of throwing.
            if ("device".equals(entity.getContactExtendEntity().getType())) {
                devices.add(new Contact(this, entity));
            }
        }
        return devices;
    }

    /**
     * Reads ContactDb again rather than using what the server sent, so after a sync the list holds
     * every row stored for this user.
     */
    private List<Contact> all() {
        List<Contact> list = new ArrayList<>();
        for (ContactEntity entity : ContactDb.query(user.getEntity().getId())) {
            list.add(new Contact(this, entity));
        }
        return list;
    }

    /**
     * Built on first use and not synchronized; one Remote serves all later calls.
     */
    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /** The server's contacts replace the ones known here. */
        public void sync(final Back.Result<List<Contact>> result) {
            ClientFactory.getInstance().getContacts(user.getToken(), new Back.Result<List<ContactEntity>>() {
                @Override
                public void onSuccess(List<ContactEntity> entities) {
                    for (ContactEntity entity : entities) {
                        // The id must be set before ContactDb.add, since the local queries select
                        // by it; without it the new rows would never show up for this user.
                        entity.setMyId(user.getEntity().getId());
                    }
                    ContactDb.add(entities);
                    // The list is read only after the add, so the caller sees the server's rows as
                    // ContactDb now holds them.
                    result.onSuccess(all());
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            });
        }

        /** Renames the contact who is that user (a TV device's name). */
        public void contactUpdate(String userId, String name, final Back.Callback callback) {
            // Precondition: userId must be a stored contact of this user. Otherwise getContact
            // wraps a null entity and getId() throws before any request is sent.
            ClientFactory.getInstance().updateContact(user.getToken(), getContact(userId).getEntity().getId(), name,
                    new Back.Result<ContactEntity>() {
                        @Override
                        public void onSuccess(ContactEntity entity) {
                            // Stores the server's returned entity, not a locally edited one, so
                            // the saved name is the one the server accepted.
                            entity.setMyId(user.getEntity().getId());
                            ContactDb.addContactEntity(entity);
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            callback.onError(code, errorMessage);
                        }
                    });
        }

        public void contactDelete(final String contactId, String userId, final Back.Callback callback) {
            ClientFactory.getInstance().deleteContact(user.getToken(), contactId, new Back.Callback() {
                @Override
                public void onSuccess() {
                    // The local row is removed only after the server confirms the delete; on error
                    // it stays in ContactDb.
                    ContactDb.delete(contactId, user.getEntity().getId());
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String errorMessage) {
                    callback.onError(code, errorMessage);
                }
            });
        }
    }
}
