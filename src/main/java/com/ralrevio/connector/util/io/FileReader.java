package com.ralrevio.connector.util.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Utility methods to read files.
 */
public class FileReader
{
	private static final Logger	fileReaderLogger	= new Logger(FileReader.class);

	public static enum ReadLinesResult
	{
		FILE_NOT_FOUND,
		IO_ERROR,
		SUCCESS
	}

	/**
	 * Reads all lines of a file using the default character set.
	 * 
	 * @param file File to read
	 * @param lines Collection to receive lines read.
	 * @return STATUS
	 */
	public static ReadLinesResult readLines(File file, List<String> lines)
	{
		BufferedReader fr = null;
		try
		{
			// Bytes are decoded with the platform default charset.
			fr = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = fr.readLine()) != null)
			{
				lines.add(line);
			}
			// The finally block still runs after this return and closes the reader.
			return ReadLinesResult.SUCCESS;
		}
		catch (FileNotFoundException ex)
		{
			fileReaderLogger.e("readLines", ex.getMessage());
			ex.printStackTrace();
			return ReadLinesResult.FILE_NOT_FOUND;
		}
		catch (IOException ex)
		{
			fileReaderLogger.e("readLines", ex.getMessage());
			ex.printStackTrace();
			return ReadLinesResult.IO_ERROR;
		}
		finally
		{
			try
			{
				if (fr != null)
					fr.close();
			}
			catch (IOException ex)
			{
				fileReaderLogger.w("readLines ignoring exception", ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Method to read file to byte array.
	 * @param file
	 * @return the bytes read, or null if the file could not be opened.
	 */
	public static byte[] readBytes(File file)
	{
		FileInputStream fin = null;
		// This stays null only when opening fails. After a failed read the allocated array is
		// still returned.
		byte mydata[] = null;
		try
		{
			fin = new FileInputStream(file);
			// allocate a byte array of length of the file size
			mydata = new byte[(int) file.length()];
			// read the file's contents, as many reads as it takes
			for (int read = 0, n; read < mydata.length; read += n)
				if ((n = fin.read(mydata, read, mydata.length - read)) == -1)
					throw new IOException("EOF reached while trying to read the whole file");
		}
		catch (FileNotFoundException ex)
		{
			fileReaderLogger.e("readBytes", file, ex.getMessage());
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			fileReaderLogger.e("readBytes", file, ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return mydata;
	}
}
