/*
 * Runs one conversion of a ConverterObject on a SwingWorker thread. The output file is named from
 * the object's base name plus the extension of its target type. It is written to the set
 * directory, or beside the input when none is set. JobStarter calls validate before execute so
 * that an existing output file is caught first. Progress that the converter reports through a
 * range model is passed on as the worker's progress property.
 */
package org.melrafen.tsdata.converter.deal;

import java.io.File;
import java.io.IOException;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.melrafen.tsdata.converter.file.ConverterObject;

/**
 * This represents a file conversion job.
 *
 */
public final class ConvertJob extends SwingWorker<File, Void> {

    /**
     * Range model handed to the converter; its default 0..100 range matches what
     * SwingWorker.setProgress accepts, so values pass through unchanged.
     */
    private BoundedRangeModel _progress;
    private ConverterObject _file;
    private File outputDirectory = null;
    private boolean isTemporary = false;

    public ConvertJob(ConverterObject file) {
    	_progress=new DefaultBoundedRangeModel();
        if (file == null) {
            throw new IllegalArgumentException("ConverterObject can't be null");
        }
        this._file = file;
        _progress.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent evt) 
			{
				BoundedRangeModel src = (BoundedRangeModel)evt.getSource();
				// Passes each model change on as worker progress, so a model value of 42 reaches
				// progress listeners as 42.
				ConvertJob.this.setProgress(src.getValue());
					
			}
        	
        });
    }
    public File getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public boolean isTemporaryFile() {
        return isTemporary;
    }

    public void setIsTemporaryFile(boolean b) {
        this.isTemporary = b;
    }

    @Override
    protected File doInBackground() throws Exception {

        File outputFile = null;
        String convertExt = _file.getConversionFileType().getExtension();
        // A null directory places the output in the input file's own parent directory.
        File outputDir = (outputDirectory == null) ? getInputFile().getParentFile() : outputDirectory;
        String fileName=_file.getBaseName()+convertExt;
        outputFile= new File(outputDir,fileName);
        System.err.println(outputFile.getAbsolutePath());
        
        _file.convert(outputFile,_progress);
        return outputFile;
    }

    public File getInputFile() {
        return _file;
    }
    public String getOutputFileName(){
        String convertExt = _file.getConversionFileType().getExtension();
        return _file.getBaseName()+convertExt;
    }
    public ConverterObject getConverter() {
        return this._file;
    }
    public void validate() throws IOException{
        String convertExt = _file.getConversionFileType().getExtension();
        File outputDir = (outputDirectory == null) ? getInputFile().getParentFile() : outputDirectory;
        // Temporary outputs skip the existence check, so they may overwrite an earlier file of the
        // same name.
        if(isTemporary){
            return ;
        }
        String fileName=_file.getBaseName()+convertExt;
        File outputFile= new File(outputDir,fileName);
        if(outputFile.exists()){
            throw new IOException("file exists");
        }
    }
}
