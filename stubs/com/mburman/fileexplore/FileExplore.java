/*
 * Stand-in for com.mburman.fileexplore.FileExplore, an outside file-picker library that no package registry
 * serves. Written from its callers (AltAirSettings, RouteActivity): it lists a folder, a tap on a folder
 * enters it, and a tap on a file returns it (extras file_path and file_name, with the caller's extras). In
 * folder mode (extra type=dir) only folders are listed and the first row returns the folder shown (dir_path).
 */
package com.mburman.fileexplore;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileExplore extends ListActivity
{
	private static final String SELECT_FOLDER = "[ select this folder ]";
	private File dir;
	private final List<String> rows = new ArrayList<>();

	public static void pickFile(Activity caller, int requestCode, String dir)
	{
		pickFileWithExtras(caller, requestCode, dir, null);
	}

	public static void pickFileWithExtras(Activity caller, int requestCode, String dir, Bundle extras)
	{
		Intent intent = new Intent(caller, FileExplore.class).putExtra("dir", dir);
		if (extras != null)
			intent.putExtras(extras);
		caller.startActivityForResult(intent, requestCode);
	}

	/** The flag of the callers is not used. */
	public static void pickDirectory(Activity caller, int requestCode, String dir, boolean unused)
	{
		caller.startActivityForResult(new Intent(caller, FileExplore.class).putExtra("dir", dir).putExtra("type", "dir"), requestCode);
	}

	public static String getFileName(Intent data)
	{
		return data.getStringExtra("file_name");
	}

	public static String getFilePath(Intent data)
	{
		return data.getStringExtra("file_path");
	}

	public static String getDirectoryPath(Intent data)
	{
		return data.getStringExtra("dir_path");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String start = getIntent().getStringExtra("dir");
		show(new File(start != null ? start : Environment.getExternalStorageDirectory().getPath()));
	}

	private boolean isFolderMode()
	{
		return "dir".equals(getIntent().getStringExtra("type"));
	}

	private void show(File folder)
	{
		dir = folder;
		rows.clear();
		if (isFolderMode())
			rows.add(SELECT_FOLDER);
		if (folder.getParentFile() != null)
			rows.add("..");
		String[] names = folder.list();
		if (names != null)
		{
			Arrays.sort(names);
			for (String name : names)
			{
				boolean isDir = new File(folder, name).isDirectory();
				if (isDir || !isFolderMode())
					rows.add(isDir ? name + "/" : name);
			}
		}
		setTitle(folder.getPath());
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		String row = rows.get(position);
		File file = row.equals("..") ? dir.getParentFile() : new File(dir, row);
		Intent result = new Intent();
		if (getIntent().getExtras() != null)
			result.putExtras(getIntent().getExtras());
		if (row.equals(SELECT_FOLDER))
			result.putExtra("dir_path", dir.getPath());
		else if (file.isDirectory())
		{
			show(file);
			return;
		}
		else
			result.putExtra("file_path", file.getPath()).putExtra("file_name", file.getName());
		setResult(RESULT_OK, result);
		finish();
	}
}
