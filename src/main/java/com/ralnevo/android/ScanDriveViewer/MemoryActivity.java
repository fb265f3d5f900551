/*
 * Finds the device's built-in MMC/eMMC chip through the kernel's /sys/class/mmc_host tree, then
 * shows its sysfs text attributes and decodes fields from the raw CID and CSD registers. All of
 * the work happens in onCreate, in two steps: first it probes hosts mmc3 down to mmc0 for a card
 * whose type file reads MMC, then it reads that card directory's files and decodes bits from the
 * byte arrays built by hexStringToByteArray. The detection failure, the read failure and the
 * unmounted-storage case each write a message into the scr view and hide the details button. A
 * ViewSwitcher swaps between a collapsed view and the decoded details.
 */
package com.ralnevo.android.ScanDriveViewer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MemoryActivity extends Activity {

	//*****************************************************************************
	//* onCreate
	//*****************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mmcx);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ImageView  img = (ImageView) findViewById(R.id.mmcImage);
		img.setImageResource(R.drawable.img_memory);

		TextView tv = (TextView) findViewById(R.id.mmcType);
		tv.setText("internal memory");
		
		final ViewSwitcher DetailSwitcher = (ViewSwitcher) findViewById(R.id.DetailsSwitcher);
		// With this false, the switcher is sized by the child it is showing, so the collapsed
		// state does not take up the height of the details view.
		DetailSwitcher.setMeasureAllChildren(false);
		final View myFirstView = findViewById(R.id.noDetails);
		final Button DetailButton=(Button) findViewById(R.id.DetailsSwitch);
		DetailButton.setOnClickListener(new View.OnClickListener() {        
	        public void onClick(View v) {
	            // The current child decides the direction, and the button label then names the
	            // action the next click will take.
	            if (DetailSwitcher.getCurrentView() == myFirstView) {
	                DetailButton.setText("hide details <<");
	                DetailSwitcher.showNext();
	            } else {
	                DetailButton.setText("decode details >>");
	                DetailSwitcher.showPrevious();
	            }
	        }
	    });

		tv = (TextView) findViewById(R.id.textView9);
		tv.setText("");

    	BufferedReader bu;
    	String cid_directory = null;
    	// error is only ever set to -1 here, so the loop ends when a host reports type MMC or when
    	// mmc_module drops below 0.
    	int  error = -1;
    	int  mmc_module = 3;

		String state = Environment.getExternalStorageState();

		// Detection runs only when external storage is mounted, read-write or read-only, even
		// though it reads sysfs rather than that storage.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {//storage available
			boolean mmc_ok = false;
			// search mmc3 down to mmc0 for a host whose card type is MMC
			do{
				try{
					File mmc_dir = new File("/sys/class/mmc_host/mmc"+mmc_module);
					// listFiles returns null for a host that does not exist, so the length access
					// below throws, and the catch moves on to the next lower host.
					File[] filelist_MMC = mmc_dir.listFiles();
	
					//To get a specific directory of the MMC
					for (int j=0; j < filelist_MMC.length; j++) {
				    	// The card entry is the child whose path contains "mmcN:". If none
				    	// matches, cid_directory stays null, the read of "null/type" fails, and
				    	// the catch tries the next host.
				    	if (filelist_MMC[j].toString().contains("mmc"+mmc_module+":")) {
				    		cid_directory= filelist_MMC[j].toString();
				    		break;
				    	}
					}
					bu = new BufferedReader(new FileReader(cid_directory + "/type"));
			    	String text = bu.readLine();
			    	bu.close();
			    	// Any other type string, such as SD, rejects this host. For example, if mmc3
			    	// is missing and mmc2 is SD, the loop goes on to mmc1; if mmc0 also fails,
			    	// mmc_module becomes -1 and the loop stops with cid_directory null.
			    	mmc_ok = text.contentEquals("MMC");
			    	if (!mmc_ok) {
						mmc_module = mmc_module -1;
				    	error = -1;
				    	cid_directory = null;
			    	}
				} catch 	(Exception ex) {
					mmc_module = mmc_module -1;
			    	error = -1;
			    	cid_directory = null;
				}
			}while (!mmc_ok && (error == -1) && (mmc_module != -1));
		    	
			try{
				// null here means that no host from mmc3 to mmc0 qualified.
				if (cid_directory == null) {
					TextView t = (TextView) findViewById(R.id.scr);
					t.setText("internal memory info could not found !");
					DetailButton.setVisibility(-1);
			    	
				} else {
					
					//result_text
					tv = (TextView) findViewById(R.id.cid);
					bu = new BufferedReader(new FileReader(cid_directory + "/cid"));
					tv.setText(bu.readLine());
	
					tv = (TextView) findViewById(R.id.csd);
					bu = new BufferedReader(new FileReader(cid_directory + "/csd"));
					tv.setText(bu.readLine());
	
					//Description section
					tv = (TextView) findViewById(R.id.scr);
					tv.setText("");
		            tv = (TextView) findViewById(R.id.typ);
		            bu = new BufferedReader(new FileReader(cid_directory + "/type"));
			    	tv.setText(bu.readLine());
			    	
		            tv = (TextView) findViewById(R.id.name);
		            bu = new BufferedReader(new FileReader(cid_directory + "/name"));
			    	tv.setText(bu.readLine());
	
		            tv = (TextView) findViewById(R.id.serial);
		            bu = new BufferedReader(new FileReader(cid_directory + "/serial"));
			    	tv.setText(bu.readLine());
		            
		            tv = (TextView) findViewById(R.id.vpid);
		            // The ID shown is the manfid and oemid file contents joined by a dash.
		            bu = new BufferedReader(new FileReader(cid_directory + "/manfid"));
			    	String sd_id=bu.readLine();
			    	sd_id+="-";
		            bu = new BufferedReader(new FileReader(cid_directory + "/oemid"));
			    	sd_id+=bu.readLine();
		            tv.setText(sd_id);
	
		            tv = (TextView) findViewById(R.id.man);
		            bu = new BufferedReader(new FileReader(cid_directory + "/date"));
			    	tv.setText(bu.readLine());
	
		            tv = (TextView) findViewById(R.id.rev);
		            bu = new BufferedReader(new FileReader(cid_directory + "/fwrev"));
			    	String fwhw=bu.readLine();
			    	fwhw+="/";
		            bu = new BufferedReader(new FileReader(cid_directory + "/hwrev"));
			    	fwhw+=bu.readLine();
			    	tv.setText(fwhw);
	
		            //Details section
			        byte[] m_cid=hexStringToByteArray(new BufferedReader(new FileReader(cid_directory + "/cid")).readLine());
		        	byte[] m_csd=hexStringToByteArray(new BufferedReader(new FileReader(cid_directory + "/csd")).readLine());
			    	
		            tv = (TextView) findViewById(R.id.Dptype);
		        	// The low two bits of CID byte 1 pick the label, and value 3 falls to the
		        	// unknown case.
		        	switch(m_cid[1]&3){
		        		case 0: tv.setText("MMC (card)"); break;
		        		case 1: tv.setText("eMMC (BGA)"); break;
		        		case 2: tv.setText("eMMC (POP)"); break;
		        		default: tv.setText("MMC (unknown)");
		        	}
	
		        	tv = (TextView) findViewById(R.id.Dpname);
			    	byte[] name = new byte[6];
			    	// Bytes 3 to 8 form the six-character product name, decoded with the
			    	// platform's default charset.
			    	for(int i=0;i<6;i++)name[i]=m_cid[i+3];
		        	tv.setText(new String(name));
	
		        	tv = (TextView) findViewById(R.id.Dprev);
		        	// The two nibbles of byte 9 print as major.minor, so 0x12 gives "1.2".
		        	tv.setText(String.valueOf((m_cid[9]&0xF0)>>4)); tv.append(".");
		        	tv.append(String.valueOf((m_cid[9]&0x0F)));
	
		        	tv = (TextView) findViewById(R.id.Dpserial);
		        	// Bytes 10 to 13 form a big-endian unsigned number. Masking with 0xFFL keeps a
		        	// byte such as 0x80 from sign-extending, so 01 02 03 04 gives 16909060.
		        	long pid=((m_cid[10]&0xFFL)<<24)|((m_cid[11]&0xFFL)<<16)|((m_cid[12]&0xFFL)<<8)|(m_cid[13]&0xFFL);
		        	tv.setText(String.valueOf(pid));
	
		        	tv = (TextView) findViewById(R.id.Dmvid);
		        	tv.setText(String.format("%02X",m_cid[0])); tv.append("-");
		        	tv.append(String.format("%02X",m_cid[2]));
	
		        	tv = (TextView) findViewById(R.id.Ddate);
		        	// The high nibble of byte 14 is the month and the low nibble is added to 1997,
		        	// so 0x95 shows "09/2002".
		        	int month=(m_cid[14]&0xF0)>>4;
		        	int year=(m_cid[14]&0x0F);
		        	tv.setText(String.format("%02d",month)); tv.append("/");
		        	tv.append(String.valueOf(1997+year));
	
		        	tv = (TextView) findViewById(R.id.Dcsdstruct);
		        	tv.setText(String.valueOf((m_csd[0]&0xC0)>>6));
		        	
		        	tv = (TextView) findViewById(R.id.Dtaac);
		        	tv.setText(String.format("0x%02X",m_csd[1]));
	
		        	tv = (TextView) findViewById(R.id.Dnsac);
		        	tv.setText(String.format("0x%02X",m_csd[2]));
	
		        	tv = (TextView) findViewById(R.id.Dtranspeed);
		        	tv.setText(String.format("0x%02X",m_csd[3]));
	
		        	tv = (TextView) findViewById(R.id.Dccc);
		        	// This is a 12-bit field built from byte 4 and the upper nibble of byte 5, so
		        	// 0xF5 and 0x59 give 0x0F55.
		        	tv.setText(String.format("0x%04X", ((m_csd[4]&0xFF)<<4)|((m_csd[5]&0xF0)>>4)));
	
		        	tv = (TextView) findViewById(R.id.Drblen);
		        	tv.setText(String.format("0x%02X",m_csd[5]&0x0F));
	
		        	tv = (TextView) findViewById(R.id.Drbpart);
		        	tv.setText(String.valueOf((m_csd[6]&0x80)>>7));
	
		        	tv = (TextView) findViewById(R.id.Dwblkm);
		        	tv.setText(String.valueOf((m_csd[6]&0x40)>>6));
	
		        	tv = (TextView) findViewById(R.id.Drblkm);
		        	tv.setText(String.valueOf((m_csd[6]&0x20)>>5));
	
		        	tv = (TextView) findViewById(R.id.Ddsrimp);
		        	tv.setText(String.valueOf((m_csd[6]&0x10)>>4));
	
					tv = (TextView) findViewById(R.id.Dcsize);
		        	// The 12-bit field is the low 2 bits of byte 6, all of byte 7 and the top 2
		        	// bits of byte 8. The all-ones value 0xFFF is handled apart, because capacity
		        	// then cannot be derived from the CSD alone.
		        	long csize=((m_csd[6]&0x03L)<<10)|((m_csd[7]&0xFFL)<<2)|((m_csd[8]&0xC0L)>>6);
		        	if (csize != 0xFFF){
		        		// The 3-bit multiplier is the low 2 bits of byte 9 plus the top bit of
		        		// byte 10.
		        		long csizem=((m_csd[9]&0x03L)<<1)|((m_csd[10]&0x80L)>>7);
		        		tv.setText(String.valueOf(csize));
		        		// capacity in kB: (C_SIZE+1) * 2^(C_SIZE_MULT+2) * 2^READ_BL_LEN / 1024
		        		float msize = (1+csize)* (1<<(2+csizem)) * (1<<(m_csd[5]&0x0F)) / 1024L;
		        		int i=0;
		        		// This divides by 1024 while the value is at least 1024, so 524288 kB
		        		// becomes 512 after one step and prints "512.00 MB".
		        		while ((i < 4) && ((msize/1024.0f) >= 1)) {msize = msize/1024.0f;i++;}
		        		tv.append(String.format("  (%.2f",msize));
		        		switch (i){
		        			case 0: tv.append(" kB)");break;
		        			case 1: tv.append(" MB)");break;
		        			case 2: tv.append(" GB)");break;
		        			case 3: tv.append(" TB)");break;
		        		}
		        		tv = (TextView) findViewById(R.id.Dcsizem);
		        		tv.setText(String.valueOf(csizem));
		        	}else {
		        		// 0xFFF prints as "0xFFF" followed by a note that the extended CSD is
		        		// needed.
		        		tv.setText(String.format("0x%03X", csize)); tv.append("  >2GB (ext CSD needed)");
		        		tv = (TextView) findViewById(R.id.Dcsizem);
		        		// The multiplier is still decoded and shown in this case, reusing the
		        		// csize variable.
		        		csize=((m_csd[9]&0x03L)<<1)|((m_csd[10]&0x80L)>>7);
		        		tv.setText(String.valueOf(csize));
		        	}
	
		        	tv = (TextView) findViewById(R.id.textE1);
		        	tv.setText("erase_grp_size ");
		        	tv = (TextView) findViewById(R.id.De1);
		        	// Bits 6 to 2 of byte 10 hold the erase group size.
		        	tv.setText(String.valueOf((m_csd[10]&0x7C)>>2));
	        	
		        	tv = (TextView) findViewById(R.id.textE2);
		        	tv.setText("erase_grp_mult ");
		        	tv = (TextView) findViewById(R.id.De2);
		        	// This joins the low 2 bits of byte 10 with the top 3 bits of byte 11, so 0x03
		        	// and 0xE0 give 31.
		        	tv.setText(String.valueOf(((m_csd[10]&0x03)<<3)|((m_csd[11]&0xE0)>>5)));
	
		        	tv = (TextView) findViewById(R.id.textE3);
		        	tv.setText("wp_grp_size ");
		        	tv = (TextView) findViewById(R.id.De3);
		        	tv.setText(String.valueOf(m_csd[11]&0x1F));
	
		        	tv = (TextView) findViewById(R.id.textE4);
		        	tv.setText("wp_grp_enable ");
		        	tv = (TextView) findViewById(R.id.De4);
		        	tv.setText(String.valueOf((m_csd[12]&0x80)>>7));
	
		        	tv = (TextView) findViewById(R.id.Dr2w);
		        	tv.setText(String.valueOf((m_csd[12]&0x1C)>>2));
	
		        	tv = (TextView) findViewById(R.id.Dwblen);
		        	// The 4-bit write block length is the low 2 bits of byte 12 followed by the
		        	// top 2 bits of byte 13.
		        	tv.setText(String.valueOf(((m_csd[12]&0x03)<<2)|((m_csd[13]&0xC0)>>6)));
	
		        	tv = (TextView) findViewById(R.id.Dwbpart);
		        	tv.setText(String.valueOf((m_csd[13]&0x20)>>5));
	
		        	tv = (TextView) findViewById(R.id.Dffg);
		        	tv.setText(String.valueOf((m_csd[14]&0x80)>>7));
	
		        	tv = (TextView) findViewById(R.id.Dcopy);
		        	tv.setText(String.valueOf((m_csd[14]&0x40)>>6));
	
		        	tv = (TextView) findViewById(R.id.Dpwp);
		        	tv.setText(String.valueOf((m_csd[14]&0x20)>>5));
	
		        	tv = (TextView) findViewById(R.id.Dtwp);
		        	tv.setText(String.valueOf((m_csd[14]&0x10)>>4));
	
		        	tv = (TextView) findViewById(R.id.Dff);
		        	tv.setText(String.valueOf((m_csd[14]&0x0C)>>2));
				}
			}catch(Exception ex) {
				TextView t = (TextView) findViewById(R.id.scr);
				t.setText("internal memory could not read !");
				DetailButton.setVisibility(-1);
			}
		}else{
			TextView t = (TextView) findViewById(R.id.scr);
			t.setText("internal memory could not detect !");
			DetailButton.setVisibility(-1);
		}
	}
	    
    //*****************************************************************************
    //* onOptionsItemSelected
    //*****************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {//Home Handler
        // Up navigation from the action bar closes this screen. The custom slide transition is
        // applied right after finish so that it replaces the default exit animation.
        switch (item.getItemId()) {
        case android.R.id.home:
        	// app icon in Action Bar clicked; go home
            finish();
            overridePendingTransition(R.animator.left_in,R.animator.right_out);
            return true;
        default:   
            return super.onOptionsItemSelected(item);
        }
    }

    //**********************************************************************************
    // hexStringToByteArray
    //**********************************************************************************
    public static byte[] hexStringToByteArray(String s) {
        // Each pair of hex digits becomes one byte, so "1F" gives 0x1F. An odd length makes the
        // last charAt(i+1) throw. A non-hex character gives -1 from Character.digit, which is
        // folded into the byte value without an error.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
