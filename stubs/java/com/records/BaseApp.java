/*
 * Stand-in for the records library's Application base class: hands on to Sugar ORM's SugarApp,
 * which opens the database named in the manifest's meta-data.
 */
package com.records;

import com.orm.SugarApp;

public class BaseApp extends SugarApp {
}
