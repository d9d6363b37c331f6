/*
 * Named record stored in the task_type table; its columns come from NamedRecord.
 */
package altair.model;

public class TaskTypeRecord extends NamedRecord {
	@Override
	public String tableName() {
		return "task_type";
	}
}
