/*
 * Runs a per-file job over every file below a source directory whose name ends in one of the given
 * extensions, and tracks one work item per matching file. start scans the tree and asks the
 * subclass's create for an item for each file. The item's destination is the entry's relative name
 * placed under dstDir. start then hands each item to the executor. By default the executor runs
 * items inline on the calling thread, so start returns only after all work is done. With a thread
 * pool set through setExecutor beforehand, callers poll getProgress or block in waitUntilFinished.
 */
package onyx.file;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

import shared.onyx.io.FileList;
import shared.onyx.util.IFunction1;
import shared.onyx.util.VectorNS;

public abstract class FileProcessor<T extends FileProcessorItem>
{
    /**
     * The default executor runs each item synchronously inside start; replace it before calling
     * start to get parallel work.
     */
    private Executor executor = new Executor()
    {
        public void execute(Runnable runnable)
        {
            runnable.run();
        }
    };

    private File srcDir;
    private File dstDir;
    private String[] extensions;
    /**
     * Volatile so a polling thread sees the list once start has assigned it; it stays null until
     * then, which getProgress reports as 0%.
     */
    private volatile VectorNS<T> items;
    /**
     * Counts files accepted during the scan, used only to print a progress line every 1000 files.
     */
    private volatile int fileCount;

    public static class ProgressInfo
    {

        private int percent;
        private int errors;

        public ProgressInfo(int percent, int errors)
        {
            this.percent = percent;
            this.errors = errors;
        }

        public int getPercent()
        {
            return percent;
        }

        public int getErrors()
        {
            return errors;
        }
    }

    public FileProcessor(File srcDir, File dstDir, String[] extensions)
    {
        this.srcDir = srcDir;
        this.dstDir = dstDir;
        this.extensions = extensions;
    }

    public FileProcessor<T> setExecutor(Executor executor)
    {
        this.executor = executor;
        return this;
    }

    public abstract T create(File srcFile, File dstFile);

    public void start() throws Exception
    {
        items = createItems();
        for (T cur: items)
        {
            executor.execute(cur);
        }
    }

    public ProgressInfo getProgress()
    {
        int doneCount = 0;
        int errorCount = 0;
        if (items != null)
        {
            for (T cur: items)
            {
                if (cur.isDone())
                {
                    doneCount++;
                    if (!cur.successful())
                    {
                        errorCount++;
                    }
                }
            }
            // Percent counts finished items, failed ones included, so 100 means done rather than
            // succeeded. Integer division rounds down, so 7 of 9 done gives 77. An empty list
            // reports 100 so that waiting ends at once.
            return new ProgressInfo(items.size() == 0 ? 100 : doneCount * 100 / items.size(), errorCount);
        }
        else
        {
            return new ProgressInfo(0, 0);
        }
    }

    public void waitUntilFinished() throws Exception
    {
        while (true)
        {
            // Sleeps before the first check, so even an empty or already finished run waits one
            // second.
            Thread.sleep(1000);
            ProgressInfo progress = getProgress();
            displayProgress(progress.getErrors() + " errors, processed", progress.getPercent(), "%");
            if (progress.getPercent() >= 100)
            {
                break;
            }
        }
        getProgress();
    }

    protected void displayProgress(String info, int progress, String unit)
    {
        System.out.print(info + " " + progress + unit + "             \r");
    }

    private VectorNS<T> createItems() throws Exception
    {
        displayProgress("loading files", 0, "");
        // The filter callback keeps only names that match the extensions. addFile is overridden to
        // count accepted files and report every 1000th.
        final FileList fileList = new FileList(10,
                                                new String[] { srcDir.toURI().toURL().toString() },
                                                FileList.OptionNone,
                                                new IFunction1<FileList.FileListEntry, Object>()
                                                {
                                                    public Object getValue(FileList.FileListEntry input)
                                                    {
                                                        return doesMatchExtensions(input.getFileName(), extensions);
                                                    }
                                                })
        {
            @Override
            protected void addFile(FileList.FileListEntry fe)
            {
                super.addFile(fe);
                fileCount++;
                if (fileCount % 1000 == 0)
                {
                    displayProgress("files found ", fileCount, "");
                }
            }
        };

        VectorNS<T> ret = new VectorNS<T>();
        int size = fileList.getFileCount();
        for (int i = 0; i < size; i++)
        {
            FileList.FileListEntry cur = fileList.getFile(i);
            File srcFile = new File(new URL(cur.getUrl()).toURI());
            File dstFile = new File(dstDir, cur.mRealtivFullFileName);
            // A subclass may return null from create to skip a file; skipped files do not count
            // toward progress.
            T item = create(srcFile, dstFile);
            if (item != null)
            {
                ret.add(item);
            }
        }

        displayProgress("total files found ", ret.size(), "\n");
        return ret;
    }

    private static boolean doesMatchExtensions(String f, String[] allowedExtensions)
    {
        if (allowedExtensions != null)
        {
            for (String cur: allowedExtensions)
            {
                // Matching is a case-insensitive suffix test, so .PNG matches .png; a null
                // extension array accepts every file.
                if (f.toLowerCase().endsWith(cur.toLowerCase()))
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return true;
        }
    }
}
