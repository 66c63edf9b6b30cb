// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Business cards: the BusinessCard table the app's card screen writes through the SQL channel
 * (App/Commander.html, {@link TaskSql}): "insert into BusinessCard (CardUuid,Name,...,UserName,
 * Updatetime) values(...)" per exported card, and the unused "select * from BusinessCard" /
 * "delete from BusinessCard where CardUuid=..." forms. Seeded from seed-cards.json.
 */
final class CardHandlers {

    private CardHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                // Createtime/Updatetime are the app's "yyyy-MM-dd HH:mm:ss" text; UserName is who
                // exported the card; Audit is the scanner's check state (0 for phone contacts).
                "create table BusinessCard (SerialID int identity primary key, CardUuid varchar(64) not null,"
                        + " Name varchar(128) default '', Duty varchar(128) default '', Mobile1 varchar(64) default '',"
                        + " Mobile2 varchar(64) default '', Email varchar(128) default '', Tel1 varchar(64) default '',"
                        + " Tel2 varchar(64) default '', Fax varchar(64) default '', Cname varchar(255) default '',"
                        + " Address varchar(255) default '', Website varchar(255) default '',"
                        + " Createtime varchar(32) default '', UserName varchar(64) default '',"
                        + " Updatetime varchar(32) default '', Audit varchar(8) default '0', Fields varchar default '')");
        try (InputStream in = CardHandlers.class.getResourceAsStream("/seed-cards.json")) {
            s.db().seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
