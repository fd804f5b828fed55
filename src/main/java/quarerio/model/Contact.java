package quarerio.model;

import java.io.Serializable;

import quarerio.entities.ContactEntity;
import quarerio.manage.Contacts;

/**
 * Pairs a contact entity with the Contacts it came from.
 */
public class Contact implements Serializable {
    private Contacts contacts;
    private ContactEntity entity;

    public Contact(Contacts contacts, ContactEntity entity) {
        this.contacts = contacts;
        this.entity = entity;
    }

    public ContactEntity getEntity() {
        return entity;
    }
}
