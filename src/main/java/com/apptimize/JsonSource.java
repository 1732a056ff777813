/*
 * Visitable source of an id plus variant and assignment JSON arrays built for a given client.
 */
package com.apptimize;

import org.json.JSONArray;

public interface JsonSource extends Visitable {
    Long getId();

    JSONArray getVariantsJson(ClientInfo client);

    JSONArray getAssignmentsJson(ClientInfo client);
}
