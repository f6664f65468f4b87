package edu.solrovex.cs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

//converts GCT file format to ARFF format

public class Gct2Arff
{
	public Gct2Arff(String fileName, String clsFileName, String outputFile)
	{

		BufferedReader input = null;
		BufferedWriter output = null;
		String line = "";
		StringTokenizer tokens = null;

		String toPrint = "";

		try
		{
			//initialize reader stream
			input = new BufferedReader(new FileReader(fileName));

			toPrint += "@relation arffFile\n\n";
			toPrint += "@attribute Id string\n";


			line = input.readLine();  //first line not needed
			tokens = new StringTokenizer(input.readLine()); //second line will have number of rows (features) and columns (samples)
			int numFeatures = Integer.parseInt(tokens.nextToken()); //num features
			int numInstances = Integer.parseInt(tokens.nextToken()); //num samples

			line = input.readLine(); //sample names line, save this for later
			// One slot for the sample-name line, one per feature line and one for the class-label
			// row.
			String[] lines = new String[numFeatures+2];
			lines[0] = line;

			int featureCt = 1;

			//first column is implied that it is the attribute names
			while (input.ready() )
			{
				line = input.readLine();
				// The appended tab means every value, including the last, is followed by a tab, so
				// the writing loop always finds one.
				lines[featureCt] = line + "\t";
				featureCt++;
				int tabIndex = line.indexOf("\t");
				String attrib = line.substring(0, tabIndex);
				// Single quotes become spaces because ARFF uses them for quoting.
				attrib = attrib.replace('\'', ' ');
				toPrint += "@attribute '" + attrib + "' numeric\n";
				
			} //while input is ready
			input.close();

			//get class list
			input = new BufferedReader(new FileReader(clsFileName));
			line = input.readLine(); //first line has number of samples and number of classes
			tokens = new StringTokenizer(line);
			line = tokens.nextToken(); //get num samples
			int numInsts = Integer.parseInt(line);
			// Each sample needs exactly one label, so the counts must match.
			if (numInsts != numInstances)
			{
				System.err.println("Error: Number of samples in cls file does not match the number of samples in training data Execution halted");
				System.exit(1);
			}

			line = tokens.nextToken();
			int numClasses = Integer.parseInt(line);
			ArrayList classes = new ArrayList();

			//get class names
			toPrint += "@attribute class {";

			line = input.readLine();

			String thisClass2 = "";

			try
			{
				tokens = new StringTokenizer(line);
				// The first token on the class-name line is skipped, so the names start at the
				// second token.
				String thisClass = tokens.nextToken();
				for(int i=0; i<numClasses-1;i++)
				{
					thisClass = tokens.nextToken();
					toPrint += thisClass + ",";
					classes.add(thisClass);
				}
				thisClass = tokens.nextToken();
				toPrint += thisClass + "}\n\n@data\n";
				classes.add(thisClass);

				//next line tokens are the class labels of the samples
				lines[featureCt] = ""; //which is the class labels
				line = input.readLine();
				int adjustment = -1; //adjust the class numbering unless there is a 0 class
				// A label that is exactly 0 keeps numeric labels zero-based; otherwise labels run
				// from 1 to n and are shifted down by one.
				StringTokenizer zeroCheck = new StringTokenizer(line);
				while (zeroCheck.hasMoreTokens())
					if (zeroCheck.nextToken().equals("0")) //there is a 0 class
						adjustment = 0;

				StringTokenizer tokens2 = new StringTokenizer(line);
			
				for(int i=0; i<numInstances; i++)
				{
					thisClass2 = tokens2.nextToken();
					if (classes.contains(thisClass2))
						lines[featureCt] += thisClass2 + "\t";
					else
					{
						// A label that is not a class name is read as an index into the class
						// names, e.g. with no 0 present label 2 becomes index 1, the second name.
						int classIndex = Integer.parseInt(thisClass2)+adjustment;
						lines[featureCt] += classes.get(classIndex) + "\t";
					}
				}
				lines[featureCt] += "\t";
				featureCt++;
			}
			catch (Exception e)
			{
				System.err.println("invalid label: (" + thisClass2 + ") Execution halted");
				System.exit(1);
			}

			//create output file
			output = new BufferedWriter(new FileWriter(outputFile + ".arff"));
			//print meta data
			output.write(toPrint);

			input.close();

			//skip past the first two tab-separated columns
			for (int j=0; j<featureCt-1; j++)
			{
				int tabIndex = lines[j].indexOf("\t");
				lines[j] = lines[j].substring(tabIndex+1, lines[j].length());
				tabIndex = lines[j].indexOf("\t");
				lines[j] = lines[j].substring(tabIndex+1, lines[j].length());
			}

			// The output is transposed: each sample becomes one data row, holding its name from
			// the header line, one value per feature and then its class.
			for (int i=0; i<numInstances;i++)
			{
				for(int j=0; j<featureCt-1;j++)
				{
					lines[j] = lines[j].replace('\'', ' ');
					int tabIndex = lines[j].indexOf("\t");
					if (tabIndex>-1) //has more values
					{
						if (lines[j].substring(0, tabIndex).indexOf(" ")>-1) //if space, insert quotes
							output.write("'" + lines[j].substring(0, tabIndex)+"',");
						else
							output.write(lines[j].substring(0, tabIndex)+",");
						lines[j] = lines[j].substring(tabIndex+1, lines[j].length());
					} //tab exists
					else
					{
						if (lines[j].indexOf(" ")>-1) //if space, insert quotes
							output.write("'" + lines[j] + "',");
						else
							output.write(lines[j] + ",");
					} //end else tab doesn't exist
				} //end for j
				
				
				int tabIndex = lines[featureCt-1].indexOf("\t");
				if (tabIndex>-1) //has more values
				{
					if (lines[featureCt-1].substring(0, tabIndex).indexOf(" ")>-1) //if space, insert quotes
						output.write("'" + lines[featureCt-1].substring(0, tabIndex)+"'\n");
					else
						output.write(lines[featureCt-1].substring(0, tabIndex)+"\n");
					lines[featureCt-1] = lines[featureCt-1].substring(tabIndex+1, lines[featureCt-1].length());
				} //tab exists
				else
				{
					if (lines[featureCt-1].indexOf(" ")>-1) //if space, insert quotes
						output.write("'" + lines[featureCt-1] + "'\n");
					else
						output.write(lines[featureCt-1] + "\n");
				} //end else tab doesn't exist

			}

			if (output!= null)
			{
				output.flush();
				output.close();
			}
		} //try
		catch (Exception e)
		{
			try
				{
					if (output != null)
						output.close();
				}
				catch (Exception e2)
				{
					System.err.println("problem with closing output");
				}
			System.err.println("there was a problem with the format of the input file");
			System.exit(1);
		}
	} //constructor

	public static void main (String[] args)
	{
		String gctFileName = "";
		String clsFileName = "";
		String arffFileName = "";

		// Flags may come in any order, and a repeated flag overrides the earlier one.
		for (int i=0; i<args.length; i++)
		{
			if (args[i].equals("-gct"))
			{
				i++;
				if (i>=args.length)
				{
					System.err.println("file name missing");
					System.exit(1);
				}
				gctFileName = args[i];
				if (gctFileName.charAt(0) == '-')
				{
					System.err.println("file name missing or invalid");
					System.exit(1);
				}
			} //gct
			if (args[i].equals("-cls"))
			{
				i++;
				if (i>=args.length)
				{
					System.err.println("file name missing");
					System.exit(1);
				}
				clsFileName = args[i];
				if (clsFileName.charAt(0) == '-')
				{
					System.err.println("file name missing or invalid");
					System.exit(1);
				}
			} //end cls
			if (args[i].equals("-arff"))
			{
				i++;
				if (i>=args.length)
				{
					System.err.println("file name missing");
					System.exit(1);
				}
				arffFileName = args[i];
				if (arffFileName.charAt(0) == '-')
				{
					System.err.println("file name missing or invalid");
					System.exit(1);
				}
			} //end arff
		} //for i

		//check for missing parameters
		if (gctFileName.length()==0)
		{
			System.err.println("gct file name missing or invalid");
			System.exit(1);
		}

		if (clsFileName.length()==0)
		{
			System.err.println("cls file name missing or invalid");
			System.exit(1);
		}

		if (arffFileName.equals("")) //if arff name not provided, 
		{
			arffFileName = gctFileName; //use the gct file name
		}

		new Gct2Arff(gctFileName, clsFileName,arffFileName);
	} //main

} //class gct2arff
