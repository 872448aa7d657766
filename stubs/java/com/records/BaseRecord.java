/*
 * Stand-in for the records library's table base class: hands on to Sugar ORM's SugarRecord
 * (save(), static listAll(Class)), one table per subclass.
 */
package com.records;

import com.orm.SugarRecord;

public class BaseRecord extends SugarRecord {
}
