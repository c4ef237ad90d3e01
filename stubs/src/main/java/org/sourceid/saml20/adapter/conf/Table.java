// Stand-in for the federation server SDK's configured table; not the real SDK.
package org.sourceid.saml20.adapter.conf;

import java.util.List;

public class Table {

    private final List<Row> rows;

    public Table(List<Row> rows) {
        this.rows = rows;
    }

    public List<Row> getRows() { return rows; }
}
