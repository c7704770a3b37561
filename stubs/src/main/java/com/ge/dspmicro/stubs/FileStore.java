package com.ge.dspmicro.stubs;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the gateway's store-and-forward service, which is not served: a store kept in a folder,
 * named by the folder, with one file an item, named by the item's numeric id.
 */
public class FileStore implements IStoreForward {
	/** The folder that holds the items */
	private final File dir;

	/**
	 * Constructs a store on a folder.
	 * @param dir the folder that holds the items
	 */
	public FileStore(File dir) {
		this.dir = dir;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return dir.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long count() {
		return items().size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAll() {
		for (File f : items()) {
			f.delete();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPersistable peek() {
		List<IPersistable> items = peek(1);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IPersistable> peek(int numItems) {
		List<IPersistable> items = new ArrayList<>();
		for (File f : items()) {
			if (items.size() >= numItems) {
				break;
			}
			items.add(new IPersistable() {
				public long getPersitenceId() {
					return Long.parseLong(f.getName());
				}

				public long getTimestamp() {
					return f.lastModified();
				}

				public InputStream getData() {
					try {
						return new FileInputStream(f);
					} catch (FileNotFoundException e) {
						throw new UncheckedIOException(e);
					}
				}
			});
		}
		return items;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int remove(long id) {
		return new File(dir, Long.toString(id)).delete() ? 1 : 0;
	}

	/**
	 * Returns the item files, lowest id first.
	 * @return the files in the folder whose names are numbers
	 */
	private List<File> items() {
		List<File> items = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().matches("\\d+")) {
					items.add(f);
				}
			}
		}
		items.sort(Comparator.comparingLong(f -> Long.parseLong(f.getName())));
		return items;
	}
}
