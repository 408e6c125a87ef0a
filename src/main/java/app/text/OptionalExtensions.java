/*
 * Parses and writes a SEQUENCE (tag 0x30) of an optional A0-tagged integer version, six required
 * child elements in fixed order, and three optional fields tagged A1, A2 and A3. Each optional
 * part's presence is stored in its definiteLength, which starts false for A1 to A3. The saw* flags
 * keep a presence decision made on an earlier readContent call, so later calls on the same object
 * do not test it again. writeContent emits the same order and skips every optional part whose
 * definiteLength is false.
 */
package app.text;

public class OptionalExtensions extends AbstractElement
{
	/**
	 * The version is marked present only when its A0 tag is seen, decided once; otherwise
	 * definiteLength=false makes writeContent skip it.
	 */
	public ChainedEncoder versionTag=new ChainedEncoder(0xA0);
	public BaseElement serialNumber=new BaseElement();
	public AlgorithmIdentifier validity=new AlgorithmIdentifier();
	public SequenceContainer subject=new SequenceContainer();
	public BitElement publicKey=new BitElement();
	public SequenceContainer issuer=new SequenceContainer();
	public Certificate2 extensions=new Certificate2();
	public SecondFlagCoder optionalFieldA=new SecondFlagCoder();
	public SecondFlagCoder optionalFieldB=new SecondFlagCoder();
	public SecondFlagCoder optionalFieldC=new SecondFlagCoder();
	public boolean sawVersion=false;
	public boolean sawFieldA=false;
	public boolean sawFieldB=false;
	public boolean sawFieldC=false;

	public OptionalExtensions()
	{
		tagNumber=0x30;

		optionalFieldA.tagNumber=0xA1;
		optionalFieldB.tagNumber=0xA2;
		optionalFieldC.tagNumber=0xA3;

		optionalFieldA.definiteLength=false;
		optionalFieldB.definiteLength=false;
		optionalFieldC.definiteLength=false;

		// The version tag wraps an integer element, which its parse reads.
		versionTag.nextEncoder=new IntegerElement();
	}

	@Override
	public int readContent(byte[] data,int offset)
	{
		if(offset>=data.length)
		{
			return offset;
		}

		if(!sawVersion)
		{
			// The first content byte decides this. 0xA0 means a version is present; any other byte
			// means serialNumber is parsed from this same offset.
			versionTag.definiteLength=(data[offset] & 0xff)==0xA0;
			sawVersion=true;
		}

		if(versionTag.definiteLength)
		{
			offset=versionTag.parse(data,offset);
			// Each part must be complete before the next is tried; on an incomplete child, the
			// offset reached so far goes back to the caller.
			if(!versionTag.complete)
			{
				return offset;
			}
		}

		offset=serialNumber.parse(data,offset);
		if(!serialNumber.complete)
		{
			return offset;
		}

		offset=validity.parse(data,offset);
		if(!validity.complete)
		{
			return offset;
		}

		offset=subject.parse(data,offset);
		if(!subject.complete)
		{
			return offset;
		}

		offset=publicKey.parse(data,offset);
		if(!publicKey.complete)
		{
			return offset;
		}

		offset=issuer.parse(data,offset);
		if(!issuer.complete)
		{
			return offset;
		}

		offset=extensions.parse(data,offset);
		if(!extensions.complete)
		{
			return offset;
		}

		// From here on, position follows the optional tail, and offset stays just past extensions.
		int position=offset;
		if(!sawFieldA)
		{
			// When data ends right after extensions, sawFieldA stays false, so the A1 test runs
			// again on the next call.
			if(offset>=data.length)
			{
				return offset;
			}

			if((data[offset]	&0xFF)==0xA1)
			{
				optionalFieldA.definiteLength=true;
			}

			sawFieldA=true;
		}

		if(optionalFieldA.definiteLength)
		{
			position=optionalFieldA.parse(data,position);
		}

		if(!sawFieldB)
		{
			if(position>=data.length)
			{
				return position;
			}

			if((data[position]	&0xFF)==0xA2)
			{
				optionalFieldB.definiteLength=true;
			}

			sawFieldB=true;
		}

		if(optionalFieldB.definiteLength)
		{
			position=optionalFieldB.parse(data,position);
		}

		if(!sawFieldC)
		{
			if(position>=data.length)
			{
				return position;
			}

			if((data[position]	&0xFF)==0xA3)
			{
				optionalFieldC.definiteLength=true;
			}

			sawFieldC=true;
		}

		if(optionalFieldC.definiteLength)
		{
			position=optionalFieldC.parse(data,position);
		}

		// A field whose tag did not match is not consumed, so position is still at that byte when
		// end-of-contents is checked.
		return skipEndOfContents(data,position);
	}

	@Override
	public void writeContent(DataWriter out)
	{
		DataWriter localDataWriter=new DataWriter();
		if(versionTag.definiteLength)
		{
			versionTag.writeContent(localDataWriter);
		}

		serialNumber.writeContent(localDataWriter);
		validity.writeContent(localDataWriter);
		subject.writeContent(localDataWriter);
		publicKey.writeContent(localDataWriter);
		issuer.writeContent(localDataWriter);
		extensions.writeContent(localDataWriter);

		// tagNumber 0x30 wraps everything in localDataWriter, including the optional fields added
		// below.
		localDataWriter.wrapTag=tagNumber;
		if(optionalFieldA.definiteLength)
		{
			optionalFieldA.tagNumber=0xA1;
			// Only the field's stored content is written, under the fixed tag 0xA1, not through
			// the field's own writeContent.
			localDataWriter.putTagged(optionalFieldA.content,0xA1);
		}

		if(optionalFieldB.definiteLength)
		{
			optionalFieldB.tagNumber=0xA2;
			localDataWriter.putTagged(optionalFieldB.content,0xA2);
		}

		if(optionalFieldC.definiteLength)
		{
			optionalFieldC.tagNumber=0xA3;
			localDataWriter.putTagged(optionalFieldC.content,0xA3);
		}

		ByteChunk encoded=localDataWriter.toEncodedBlock();
		out.appendEncoded(encoded);
	}
}
