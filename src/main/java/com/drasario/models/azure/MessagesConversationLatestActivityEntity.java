/*
 * Azure table entity whose partition key and row key are both the given boy id as a string, so
 * each id maps to one row.
 */
package com.drasario.models.azure;

import com.microsoft.azure.storage.table.TableServiceEntity;

public class MessagesConversationLatestActivityEntity extends TableServiceEntity {
    public MessagesConversationLatestActivityEntity(int boyId) {
        this.partitionKey = String.valueOf(boyId);
        this.rowKey = String.valueOf(boyId);
    }

    /**
     * The no-argument constructor lets the table library create instances when it reads rows back.
     */
    public MessagesConversationLatestActivityEntity() {
    }
}
